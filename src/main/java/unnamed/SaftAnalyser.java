/*
 * Reads a full SAF-T (PT) AuditFile once and builds the summary this client uploads: the Header
 * after the summary's version, no MasterFiles, and in each SourceDocuments section every document
 * with its customer's tax id in place of CustomerID, four characters of its Hash, and its lines
 * folded into one LineSummary per debit/credit, tax and exemption code. The summary is written to
 * a temporary file while the AuditFile is read, and copied out by writeTo.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import unnamed.SourceDocumentsTotals.Section;

/**
 * Reads the input in one streaming pass. Only one element at a time is held whole: the Header, a
 * Customer, or a document of a section. analyse must run before writeTo. getTotal and getCurrent
 * can be polled from another thread while analyse runs.
 */
public class SaftAnalyser implements ProgressSource {
	/**
	 * Written as eFaturaMDVersion, the first child of the summary's Header, ahead of the file's
	 * own header elements.
	 */
	static final String SUMMARY_VERSION = "0.0.1";

	private final SaftVersion version;
	private final Map<String, String> config;
	/**
	 * Volatile because a progress thread reads it while analyse writes it.
	 */
	private volatile long total;
	private volatile CountingInputStream counter;
	private File summaryFile;
	/**
	 * Replaced at the start of each analyse, so a reference kept from an earlier call still holds
	 * the old numbers.
	 */
	private SourceDocumentsTotals summaryTotals = new SourceDocumentsTotals();
	/* CustomerID -> {CustomerTaxID, BillingAddress/Country} */
	private final Map<String, String[]> customers = new HashMap<String, String[]>();
	/**
	 * Set only while analyse runs, and null at any other time. Every write helper depends on it.
	 */
	private XMLStreamWriter writer;

	public SaftAnalyser(SaftVersion version, Map<String, String> config) {
		this.version = version;
		this.config = config;
	}

	public long getTotal() {
		return total;
	}

	public long getCurrent() {
		// Reading the field into a local makes the null check and getCount use the same stream.
		CountingInputStream c = counter;
		return c == null ? 0 : c.getCount();
	}

	/* The count and amounts of the documents written to the summary, by section. */
	SourceDocumentsTotals getSummaryTotals() {
		return summaryTotals;
	}

	public void analyse(File file) throws IOException, SaftFormatException {
		// The previous summary is deleted first. If this analyse then fails, summaryFile stays
		// null and writeTo throws.
		if (summaryFile != null) {
			summaryFile.delete();
			summaryFile = null;
		}
		summaryTotals = new SourceDocumentsTotals();
		customers.clear();
		// The total is the input's length in bytes. The counter sits under the
		// BufferedInputStream, so bytes read ahead into the buffer already count as done.
		total = file.length();
		File summary = File.createTempFile("saft", version.getFileSuffix() + ".xml");
		summary.deleteOnExit();
		// Set only after the writer has closed without error. Otherwise the finally block below
		// deletes the partial summary instead of keeping it.
		boolean done = false;
		OutputStream out = new BufferedOutputStream(new FileOutputStream(summary));
		try {
			CountingInputStream counting = new CountingInputStream(new FileInputStream(file));
			counter = counting;
			InputStream in = new BufferedInputStream(counting);
			XMLStreamReader reader = null;
			try {
				reader = SaftFileInspector.newInputFactory().createXMLStreamReader(in);
				writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
				summarize(reader);
				writer.close();
				done = true;
			} catch (XMLStreamException e) {
				// Only the parser's message is carried into the SaftFormatException.
				throw new SaftFormatException("N\u00e3o foi poss\u00edvel ler o ficheiro SAF-T: " + e.getMessage());
			} finally {
				writer = null;
				SaftFileInspector.close(reader, in);
			}
		} finally {
			out.close();
			if (done) {
				summaryFile = summary;
			} else {
				summary.delete();
			}
		}
	}

	/* Writes the summary, UTF-8; the stream is left open. */
	public void writeTo(OutputStream out) throws IOException {
		if (summaryFile == null) {
			throw new IllegalStateException("O ficheiro SAF-T ainda n\u00e3o foi analisado.");
		}
		Files.copy(summaryFile.toPath(), out);
		out.flush();
	}

	private void summarize(XMLStreamReader reader) throws XMLStreamException, SaftFormatException {
		// The first nextTag moves past the prolog to the root element. Any root other than
		// AuditFile is rejected.
		reader.nextTag();
		if (!SaftVersion.AUDIT_FILE_ROOT.equals(reader.getLocalName())) {
			throw new SaftFormatException(MessageFormat.format(
					"O ficheiro a resumir deve ter o elemento raiz AuditFile e tem {0}.", reader.getLocalName()));
		}
		writer.writeStartDocument("UTF-8", "1.0");
		indent(0);
		writer.writeStartElement(SaftVersion.SUMMARY_ROOT);
		// Only the first child of the root must be Header. After it, children may come in any
		// order, and a second Header would be written again.
		boolean headerRead = false;
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			String name = reader.getLocalName();
			if (!headerRead && !"Header".equals(name)) {
				throw new SaftFormatException("O cabe\u00e7alho (Header) deve ser o primeiro elemento do ficheiro.");
			}
			headerRead = true;
			if ("Header".equals(name)) {
				writeHeader(readNode(reader));
			} else if ("MasterFiles".equals(name)) {
				// Customers are known only once MasterFiles has been read. If SourceDocuments
				// comes first, any document with a CustomerID fails in writeDocument.
				readCustomers(reader);
			} else if ("SourceDocuments".equals(name)) {
				writeSourceDocuments(reader);
			} else {
				// Any other top-level element is skipped and does not appear in the summary.
				skip(reader);
			}
		}
		indent(0);
		writer.writeEndElement();
		writer.writeEndDocument();
	}

	private void writeHeader(Node header) throws XMLStreamException {
		indent(1);
		writer.writeStartElement("Header");
		writeLeaf("eFaturaMDVersion", SUMMARY_VERSION, 2);
		for (Node child : header.children) {
			writeNode(child, 2);
		}
		indent(1);
		writer.writeEndElement();
	}

	private void readCustomers(XMLStreamReader reader) throws XMLStreamException {
		// Only Customer children are read, and everything else is skipped. A later Customer with
		// the same CustomerID replaces the earlier one in the map.
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			if (!"Customer".equals(reader.getLocalName())) {
				skip(reader);
				continue;
			}
			Node customer = readNode(reader);
			Node address = customer.child("BillingAddress");
			// Country is null when there is no BillingAddress, and writeLeaf then writes an empty
			// element.
			customers.put(customer.text("CustomerID"), new String[] {customer.text("CustomerTaxID"),
					address == null ? null : address.text("Country")});
		}
	}

	private void writeSourceDocuments(XMLStreamReader reader) throws XMLStreamException, SaftFormatException {
		indent(1);
		writer.writeStartElement("SourceDocuments");
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			Section section = Section.of(reader.getLocalName());
			// A legacy version keeps only SalesInvoices. Names for which Section.of gives null are
			// skipped whatever the version.
			if (section == null || (version.isLegacy() && section != Section.SALES_INVOICES)) {
				skip(reader);
			} else {
				writeSection(reader, section);
			}
		}
		indent(1);
		writer.writeEndElement();
	}

	private void writeSection(XMLStreamReader reader, Section section) throws XMLStreamException, SaftFormatException {
		indent(2);
		writer.writeStartElement(section.element);
		// Only elements named after the section's document type are summarised. Any other child,
		// such as the section's own totals, is copied unchanged at depth 3.
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			Node node = readNode(reader);
			if (section.document.equals(node.name)) {
				writeDocument(node, section);
			} else {
				writeNode(node, 3);
			}
		}
		indent(2);
		writer.writeEndElement();
	}

	private void writeDocument(Node document, Section section) throws XMLStreamException, SaftFormatException {
		// The lines are folded before any output, so that every summary is ready where the first
		// Line stands.
		Map<String, LineSummary> summaries = foldLines(document);
		BigDecimal debit = BigDecimal.ZERO;
		BigDecimal credit = BigDecimal.ZERO;
		boolean linesWritten = false;
		indent(3);
		writer.writeStartElement(document.name);
		for (Node child : document.children) {
			if ("CustomerID".equals(child.name)) {
				String[] customer = customers.get(child.value());
				if (customer == null) {
					throw new SaftFormatException(MessageFormat.format(
							"O cliente {0} do documento {1} n\u00e3o consta da tabela de clientes (MasterFiles).",
							child.value(), documentId(document)));
				}
				writeLeaf("CustomerTaxID", customer[0], 4);
				writeLeaf("CustomerTaxIDCountry", customer[1], 4);
			} else if ("Hash".equals(child.name)) {
				writeLeaf("HashCharacters", hashCharacters(child.value()), 4);
			} else if ("Line".equals(child.name)) {
				// All LineSummary elements go where the first Line was, and later Lines add
				// nothing. A document with no Line gets no LineSummary.
				if (!linesWritten) {
					for (LineSummary line : summaries.values()) {
						line.write(this, 4);
					}
					linesWritten = true;
				}
			} else {
				writeNode(child, 4);
			}
		}
		writer.writeEndElement();
		for (LineSummary line : summaries.values()) {
			// Any indicator other than "D" counts as credit; foldLines only produces "D" or "C".
			if ("D".equals(line.indicator)) {
				debit = debit.add(line.amount);
			} else {
				credit = credit.add(line.amount);
			}
		}
		LegacySaftTotals totals = summaryTotals.get(section);
		// Every document adds to the count, cancelled or not.
		totals.addEntry();
		Node status = document.child("DocumentStatus");
		// Amounts are added unless the DocumentStatus child named by section.status reads "A". A
		// document without DocumentStatus always adds its amounts. For example, status "A" counts
		// one more entry and leaves debit and credit unchanged.
		if (status == null || !"A".equals(status.text(section.status))) {
			totals.add(debit, credit);
		}
	}

	/**
	 * Lines are grouped by indicator, Tax content and exemption code, and the LinkedHashMap keeps
	 * the groups in first-seen order. For example, D 10.00 at 23%, D 5.5 at 23% and C 3 give two
	 * summaries: D 15.50 and C 3.
	 */
	private Map<String, LineSummary> foldLines(Node document) throws SaftFormatException {
		Map<String, LineSummary> summaries = new LinkedHashMap<String, LineSummary>();
		for (Node line : document.children) {
			if (!"Line".equals(line.name)) {
				continue;
			}
			String indicator;
			String value;
			// When a line has both DebitAmount and CreditAmount, the debit wins.
			if (line.child("DebitAmount") != null) {
				indicator = "D";
				value = line.text("DebitAmount");
			} else if (line.child("CreditAmount") != null) {
				indicator = "C";
				value = line.text("CreditAmount");
			} else {
				throw new SaftFormatException(MessageFormat.format(
						"Linha sem DebitAmount nem CreditAmount no documento {0}.", documentId(document)));
			}
			BigDecimal amount;
			try {
				amount = new BigDecimal(value);
			} catch (NumberFormatException e) {
				throw new SaftFormatException(MessageFormat.format(
						"Valor inv\u00e1lido \"{0}\" numa linha do documento {1}.", value, documentId(document)));
			}
			Node tax = line.child("Tax");
			String exemption = line.text("TaxExemptionCode");
			// A key looks like "D|Tax(TaxPercentage=23;)|" or "C||M07". Two lines share a group
			// only when all three parts match exactly.
			String key = indicator + "|" + (tax == null ? "" : tax.key()) + "|" + (exemption == null ? "" : exemption);
			LineSummary summary = summaries.get(key);
			if (summary == null) {
				// TaxPointDate is taken from the first line of each group only.
				summary = new LineSummary(line.text("TaxPointDate"), indicator, tax, exemption);
				summaries.put(key, summary);
			}
			summary.amount = summary.amount.add(amount);
		}
		return summaries;
	}

	/* Characters 1, 11, 21 and 31 of the hash, those it has. */
	private static String hashCharacters(String hash) {
		StringBuilder sb = new StringBuilder();
		// Takes indices 0, 10, 20 and 30 of the hash. "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" gives
		// "AKU4", a 15-character hash gives two characters, and "" gives "".
		for (int i = 0; i < hash.length() && i <= 30; i += 10) {
			sb.append(hash.charAt(i));
		}
		return sb.toString();
	}

	private static String documentId(Node document) {
		// Returns the first child's trimmed text, or the element's name when the element has no
		// children.
		return document.children.isEmpty() ? document.name : document.children.get(0).value();
	}

	/**
	 * The reader must be on a START_ELEMENT, and it is left on the matching END_ELEMENT. Comments
	 * and processing instructions are ignored.
	 */
	private static Node readNode(XMLStreamReader reader) throws XMLStreamException {
		Node node = new Node(reader.getLocalName());
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			node.attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				node.children.add(readNode(reader));
			} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
					|| event == XMLStreamConstants.SPACE) {
				text.append(reader.getText());
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				break;
			}
		}
		// Text of an element that has children, including the whitespace between them, is dropped.
		node.text = node.children.isEmpty() ? text.toString() : null;
		return node;
	}

	private static void skip(XMLStreamReader reader) throws XMLStreamException {
		// Starts at depth 1 because the reader is already on the START_ELEMENT. The loop ends on
		// its END_ELEMENT, so the caller's next nextTag reaches the following sibling.
		int depth = 1;
		while (depth > 0) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				depth++;
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				depth--;
			}
		}
	}

	private void writeNode(Node node, int depth) throws XMLStreamException {
		indent(depth);
		writer.writeStartElement(node.name);
		// Attributes were stored under their local names, so any namespace prefix is not written
		// back.
		for (Map.Entry<String, String> attribute : node.attributes.entrySet()) {
			writer.writeAttribute(attribute.getKey(), attribute.getValue());
		}
		if (node.children.isEmpty()) {
			// A leaf's text is written untrimmed, exactly as it was read.
			writer.writeCharacters(node.text);
		} else {
			for (Node child : node.children) {
				writeNode(child, depth + 1);
			}
			indent(depth);
		}
		writer.writeEndElement();
	}

	private void writeLeaf(String name, String text, int depth) throws XMLStreamException {
		indent(depth);
		writer.writeStartElement(name);
		writer.writeCharacters(text == null ? "" : text);
		writer.writeEndElement();
	}

	/* A new line and tabs before elements down to the documents; a document's content stays on its line. */
	private void indent(int depth) throws XMLStreamException {
		if (depth > 3) {
			return;
		}
		// For example, depth 2 writes a newline followed by two tabs.
		StringBuilder sb = new StringBuilder("\n");
		for (int i = 0; i < depth; i++) {
			sb.append('\t');
		}
		writer.writeCharacters(sb.toString());
	}

	/* An element read whole: its attributes, and either its text or its child elements. */
	private static final class Node {
		final String name;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Node> children = new ArrayList<Node>();
		/**
		 * Null when the element has children. Otherwise it holds the raw, untrimmed text.
		 */
		String text;

		Node(String name) {
			this.name = name;
		}

		Node child(String childName) {
			for (Node child : children) {
				if (child.name.equals(childName)) {
					return child;
				}
			}
			return null;
		}

		/* The trimmed text of a leaf, "" for an element with children. */
		String value() {
			return text == null ? "" : text.trim();
		}

		/* The trimmed text of the first child of that name, or null. */
		String text(String childName) {
			Node child = child(childName);
			return child == null || child.text == null ? null : child.text.trim();
		}

		/* The element's content as a string, to tell equal elements apart from different ones. */
		String key() {
			if (children.isEmpty()) {
				// A leaf gives "TaxPercentage=23", and a parent gives
				// "Tax(TaxType=IVA;TaxPercentage=23;)". Child order counts, and attributes are not
				// part of the key.
				return name + "=" + text.trim();
			}
			StringBuilder sb = new StringBuilder(name).append('(');
			for (Node child : children) {
				sb.append(child.key()).append(';');
			}
			return sb.append(')').toString();
		}
	}

	/* The lines of a document that share debit/credit, tax and exemption code. */
	private static final class LineSummary {
		final String taxPointDate;
		final String indicator;
		final Node tax;
		final String exemptionCode;
		/**
		 * The group's running sum. Its scale follows the parsed inputs, so 10.00 plus 5.5 gives
		 * 15.50, and toPlainString writes it without an exponent.
		 */
		BigDecimal amount = BigDecimal.ZERO;

		LineSummary(String taxPointDate, String indicator, Node tax, String exemptionCode) {
			this.taxPointDate = taxPointDate;
			this.indicator = indicator;
			this.tax = tax;
			this.exemptionCode = exemptionCode;
		}

		/**
		 * Writes TaxPointDate if present, then DebitCreditIndicator and Amount. A copy of Tax and
		 * the TaxExemptionCode follow when present.
		 */
		void write(SaftAnalyser out, int depth) throws XMLStreamException {
			out.indent(depth);
			out.writer.writeStartElement("LineSummary");
			if (taxPointDate != null) {
				out.writeLeaf("TaxPointDate", taxPointDate, depth + 1);
			}
			out.writeLeaf("DebitCreditIndicator", indicator, depth + 1);
			out.writeLeaf("Amount", amount.toPlainString(), depth + 1);
			if (tax != null) {
				out.writeNode(tax, depth + 1);
			}
			if (exemptionCode != null) {
				out.writeLeaf("TaxExemptionCode", exemptionCode, depth + 1);
			}
			out.indent(depth);
			out.writer.writeEndElement();
		}
	}
}
