/*
 * Validates a SAF-T file in one streaming pass: the XML is well formed, the root is the one the
 * version and form expect, the Header belongs to the issuer and covers the period being
 * submitted, and the totals each section declares match those calculated from its documents.
 * The totals stay available after the pass, a totals mismatch included.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.SAXException;

import unnamed.SourceDocumentsTotals.Section;

/**
 * All the state of a pass lives in fields and validate resets it, so each instance runs one
 * validation at a time; as a ProgressSource it reports the file length and the bytes read from the
 * file so far.
 */
public class SaftValidator implements ProgressSource {
	/**
	 * Used when validationLevel is missing or not an integer; totals are compared only at level 2
	 * and above.
	 */
	private static final int DEFAULT_VALIDATION_LEVEL = 2;

	private final Map<String, String> config;
	private final SaftVersion version;
	private final boolean sendMode;
	/**
	 * Set or unset, it changes which root element is accepted and whether the section counts are
	 * compared with the summary.
	 */
	private SaftAnalyser analyser;
	private SaftTotals totals = new SaftTotals();
	private volatile long total;
	/**
	 * A new counter is installed for each validate; it is volatile so getCurrent on another thread
	 * reads the stream of the current pass.
	 */
	private volatile CountingInputStream counter;

	/* Header values and the state of the pass. */
	private boolean headerSeen;
	/**
	 * Header values are collected while the Header is read and are checked only when it ends.
	 */
	private String taxRegistrationNumber;
	private String startDate;
	private String endDate;
	/**
	 * The section being read under SourceDocuments; it is null outside one and for a section a
	 * legacy version ignores, and while it is null no totals are read.
	 */
	private Section section;
	/**
	 * Per-document accumulators, set anew in onStart whenever a document element opens.
	 */
	private boolean inDocument;
	private String documentStatus;
	private BigDecimal documentDebit;
	private BigDecimal documentCredit;
	/**
	 * The values of the current LineSummary, cleared when each one opens.
	 */
	private String lineIndicator;
	private BigDecimal lineAmount;

	SaftValidator(Map<String, String> config, String version, boolean sendMode) {
		this.config = config;
		// The version is stored in its full (non-summary) form; an unknown version fails here, so
		// version is never null afterwards.
		this.version = SaftVersion.of(false, version);
		if (this.version == null) {
			throw new IllegalArgumentException("Vers\u00e3o SAF-T desconhecida: " + version);
		}
		this.sendMode = sendMode;
	}

	public long getTotal() {
		return total;
	}

	public long getCurrent() {
		CountingInputStream c = counter;
		// Reads 0 before the first validate starts.
		return c == null ? 0 : c.getCount();
	}

	/* With an analyser set the file is a full AuditFile whose summary the analyser holds. */
	public void setAnalyser(SaftAnalyser analyser) {
		this.analyser = analyser;
	}

	/* A SaftTotals, or the calculated SalesInvoices totals (LegacySaftTotals) for a legacy version. */
	public Object getTotals() {
		if (version.isLegacy()) {
			return totals.getCalculatedTotals().getSalesInvoices();
		}
		return totals;
	}

	/* The version of the XML declaration ("1.0" when there is none). */
	public String readXmlVersion(File file) throws IOException, SAXException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		XMLStreamReader reader = null;
		try {
			reader = SaftFileInspector.newInputFactory().createXMLStreamReader(in);
			// getVersion is null when the file has no XML declaration.
			String xmlVersion = reader.getVersion();
			return xmlVersion == null ? "1.0" : xmlVersion;
		} catch (XMLStreamException e) {
			throw new SAXException(e.getMessage(), e);
		} finally {
			SaftFileInspector.close(reader, in);
		}
	}

	public void validate(File file) throws IOException, SAXException, SaftFormatException, TotalsMismatchException {
		// Runs before the file is opened, so an unavailable year fails without reading anything.
		checkYearAvailable();
		// Without this, a second validate would add onto the totals and Header values of the
		// previous one.
		reset();
		total = file.length();
		// The counter sits below the buffer, so it counts bytes as they are read from disk, in
		// buffer-sized chunks a little ahead of the parser.
		CountingInputStream counting = new CountingInputStream(new FileInputStream(file));
		counter = counting;
		InputStream in = new BufferedInputStream(counting);
		XMLStreamReader reader = null;
		try {
			reader = SaftFileInspector.newInputFactory().createXMLStreamReader(in);
			read(reader);
		} catch (XMLStreamException e) {
			throw new SAXException(e.getMessage(), e);
		} finally {
			SaftFileInspector.close(reader, in);
		}
		// checkHeader runs only when a Header ends, so a file without one would otherwise skip the
		// issuer and period checks.
		if (!headerSeen) {
			throw new SaftFormatException("O ficheiro n\u00e3o tem cabe\u00e7alho (Header).");
		}
		// Counts are compared before totals, so a count difference raises SaftFormatException even
		// when the totals also differ.
		checkSummaryCounts();
		checkTotals();
	}

	private void reset() {
		totals = new SaftTotals();
		headerSeen = false;
		taxRegistrationNumber = null;
		startDate = null;
		endDate = null;
		section = null;
		inDocument = false;
	}

	private void read(XMLStreamReader reader) throws XMLStreamException, SAXException, SaftFormatException {
		// Holds only the open container elements; value elements are never pushed because
		// getElementText consumes their end tag, so each END_ELEMENT seen matches a pushed name.
		Deque<String> path = new ArrayDeque<String>();
		while (reader.hasNext()) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				String name = reader.getLocalName();
				// Depth of the element just opened: the root is 1, Header 2, its children 3.
				int depth = path.size() + 1;
				String parent = path.peek();
				if (depth == 1) {
					checkRoot(name, reader.getNamespaceURI());
				}
				if (isValueElement(depth, parent, name)) {
					// getElementText leaves the reader on this element's end tag and throws if the
					// element has child elements.
					onValue(depth, parent, name, reader.getElementText().trim());
				} else {
					path.push(name);
					onStart(depth, parent, name);
				}
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				String name = path.pop();
				// After the pop, size + 1 is the depth the ended element had at its start.
				onEnd(path.size() + 1, name);
			}
		}
	}

	private void checkRoot(String name, String namespace) throws SaftSchemaException {
		// A summary root is accepted only without an analyser; with one, only the full AuditFile
		// root of the same version matches.
		boolean summary = SaftVersion.SUMMARY_ROOT.equals(name) && analyser == null;
		SaftVersion expected = SaftVersion.of(summary, version.getVersion());
		// A root without a namespace is compared as "", the same as an expected version that has
		// none.
		String ns = namespace == null ? "" : namespace;
		if (!expected.getRootElement().equals(name) || !expected.getNamespace().equals(ns)) {
			throw new SaftSchemaException(MessageFormat.format(
					"O ficheiro n\u00e3o \u00e9 um SAF-T (PT) {0}: o elemento raiz esperado \u00e9 {1} e o ficheiro tem {2}.",
					version.getVersion(), describe(expected.getRootElement(), expected.getNamespace()), describe(name, ns)));
		}
	}

	private static String describe(String element, String namespace) {
		// Gives, for example, "<AuditFile>" without a namespace or "<AuditFile xmlns=\"...\">"
		// with one, for the error message.
		return namespace.length() == 0 ? "<" + element + ">" : "<" + element + " xmlns=\"" + namespace + "\">";
	}

	/* The elements whose text the pass needs: read whole where they start. */
	private boolean isValueElement(int depth, String parent, String name) {
		if (depth == 3 && "Header".equals(parent)) {
			return "TaxRegistrationNumber".equals(name) || "StartDate".equals(name) || "EndDate".equals(name);
		}
		if (section == null) {
			return false;
		}
		// Depth 4 outside a document is a section's own total: root 1, SourceDocuments 2, the
		// section 3, NumberOfEntries 4.
		if (depth == 4 && !inDocument) {
			return "NumberOfEntries".equals(name) || "TotalDebit".equals(name) || "TotalCredit".equals(name);
		}
		if (!inDocument) {
			return false;
		}
		// The status element is taken by name under DocumentStatus at whatever depth it appears.
		if (section.status.equals(name) && "DocumentStatus".equals(parent)) {
			return true;
		}
		// Depth 6 is root, SourceDocuments, section, document, Line, then the amount.
		if (depth == 6 && "Line".equals(parent)) {
			return "DebitAmount".equals(name) || "CreditAmount".equals(name);
		}
		return depth == 6 && "LineSummary".equals(parent)
				&& ("DebitCreditIndicator".equals(name) || "Amount".equals(name));
	}

	private void onValue(int depth, String parent, String name, String text) throws SaftFormatException {
		if (depth == 3) {
			if ("TaxRegistrationNumber".equals(name)) {
				taxRegistrationNumber = text;
			} else if ("StartDate".equals(name)) {
				startDate = text;
			} else {
				endDate = text;
			}
		} else if (depth == 4) {
			// Depth 4 values reach here only while a section is set, so the declared totals for
			// that section exist.
			LegacySaftTotals declared = totals.getDeclaredTotals().get(section);
			if ("NumberOfEntries".equals(name)) {
				try {
					// Must be a whole number: "12" is accepted, "12.0" raises the invalid-value
					// error.
					declared.setNumberOfEntries(Long.parseLong(text));
				} catch (NumberFormatException e) {
					throw invalidValue(name, text);
				}
			} else if ("TotalDebit".equals(name)) {
				declared.setTotalDebit(amount(name, text));
			} else {
				declared.setTotalCredit(amount(name, text));
			}
		} else if (section.status.equals(name)) {
			documentStatus = text;
		} else if ("DebitAmount".equals(name)) {
			// Line amounts add up per document; they reach the section totals only when the
			// document ends.
			documentDebit = documentDebit.add(amount(name, text));
		} else if ("CreditAmount".equals(name)) {
			documentCredit = documentCredit.add(amount(name, text));
		} else if ("DebitCreditIndicator".equals(name)) {
			lineIndicator = text;
		} else {
			// Only LineSummary/Amount is left at this point.
			lineAmount = amount(name, text);
		}
	}

	private void onStart(int depth, String parent, String name) {
		if (depth == 2 && "Header".equals(name)) {
			headerSeen = true;
		} else if (depth == 3 && "SourceDocuments".equals(parent)) {
			section = Section.of(name);
			// Legacy versions count SalesInvoices only; any other section gets a null section, so
			// its content is skipped.
			if (version.isLegacy() && section != Section.SALES_INVOICES) {
				section = null;
			}
		} else if (depth == 4 && section != null && section.document.equals(name)) {
			inDocument = true;
			documentStatus = null;
			// Starting from zero lets each line amount simply be added.
			documentDebit = BigDecimal.ZERO;
			documentCredit = BigDecimal.ZERO;
		} else if (depth == 5 && inDocument && "LineSummary".equals(name)) {
			// Cleared so that a LineSummary without Amount or indicator cannot reuse the previous
			// line's values.
			lineIndicator = null;
			lineAmount = null;
		}
	}

	private void onEnd(int depth, String name) throws SaftFormatException {
		if (depth == 2 && "Header".equals(name)) {
			checkHeader();
		} else if (depth == 3) {
			// Closing any depth-3 element clears the section, so later elements are never counted
			// into it.
			section = null;
		} else if (depth == 4 && inDocument) {
			inDocument = false;
			totals.getCalculatedTotals().get(section).addEntry();
			// A document with status "A" still counts as an entry in the calculated totals, but
			// its amounts are left out and it is absent from the control totals: three documents,
			// one of them "A", give 3 calculated entries and 2 control entries.
			if (!"A".equals(documentStatus)) {
				totals.getCalculatedTotals().get(section).add(documentDebit, documentCredit);
				totals.getControlTotals().get(section).addEntry();
				totals.getControlTotals().get(section).add(documentDebit, documentCredit);
			}
		} else if (depth == 5 && inDocument && "LineSummary".equals(name)) {
			if (lineAmount == null) {
				throw new SaftFormatException("Linha resumida (LineSummary) sem valor (Amount) em " + section.document + ".");
			}
			// The indicator must be exactly "D" or "C"; any other value, or none, fails with the
			// indicator shown.
			if ("D".equals(lineIndicator)) {
				documentDebit = documentDebit.add(lineAmount);
			} else if ("C".equals(lineIndicator)) {
				documentCredit = documentCredit.add(lineAmount);
			} else {
				throw invalidValue("DebitCreditIndicator", lineIndicator);
			}
		}
	}

	private void checkYearAvailable() throws SaftFormatException {
		String year = config.get("ano");
		String unavailable = config.get("anosIndisponiveis");
		// The check applies only in send mode and only when both the year and the list are set;
		// the list is split on ';' and each entry is compared after trimming.
		if (!sendMode || StringUtil.isEmpty(year, true) || StringUtil.isEmpty(unavailable, true)) {
			return;
		}
		for (String y : unavailable.split(";")) {
			if (y.trim().equals(year.trim())) {
				throw new SaftFormatException(MessageFormat.format(
						"N\u00e3o \u00e9 poss\u00edvel enviar ficheiros do ano {0}: o ano est\u00e1 indispon\u00edvel.", year.trim()));
			}
		}
	}

	private void checkHeader() throws SaftFormatException {
		String issuer = config.get("emitente");
		// An empty issuer skips the check; otherwise the trimmed issuer must equal the
		// TaxRegistrationNumber text exactly.
		if (!StringUtil.isEmpty(issuer, true) && !issuer.trim().equals(taxRegistrationNumber)) {
			throw new SaftFormatException(MessageFormat.format(
					"O NIF do ficheiro ({0}) n\u00e3o corresponde ao NIF do emitente ({1}).",
					taxRegistrationNumber, issuer.trim()));
		}
		String year = config.get("ano");
		String month = config.get("mes");
		if (StringUtil.isEmpty(year, true) || StringUtil.isEmpty(month, true)) {
			return;
		}
		month = month.trim();
		// Builds "YYYY-MM", padding a month of "3" to "03", so that string order is month order
		// when compared with the file's first and last months.
		String period = year.trim() + "-" + (month.length() == 1 ? "0" + month : month);
		String first = yearMonth("StartDate", startDate);
		String last = yearMonth("EndDate", endDate);
		if (period.compareTo(first) < 0 || period.compareTo(last) > 0) {
			throw new SaftFormatException(MessageFormat.format(
					"O per\u00edodo {0} n\u00e3o est\u00e1 contido no per\u00edodo do ficheiro ({1} a {2}).",
					period, startDate, endDate));
		}
	}

	private static String yearMonth(String name, String date) throws SaftFormatException {
		// Both dates must have the exact form yyyy-mm-dd; a missing date is rejected too, but only
		// when year and month are configured.
		if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
			throw invalidValue("Header/" + name, date);
		}
		return date.substring(0, 7);
	}

	/**
	 * The same sections onStart counts: all of them, or only SalesInvoices for a legacy version.
	 */
	private List<Section> sections() {
		List<Section> list = new ArrayList<Section>();
		for (Section s : Section.values()) {
			if (!version.isLegacy() || s == Section.SALES_INVOICES) {
				list.add(s);
			}
		}
		return list;
	}

	private void checkSummaryCounts() throws SaftFormatException {
		if (analyser == null) {
			return;
		}
		for (Section s : sections()) {
			long summarized = analyser.getSummaryTotals().get(s).getNumberOfEntries();
			// The calculated count includes cancelled documents, since each document ending adds
			// an entry.
			long calculated = totals.getCalculatedTotals().get(s).getNumberOfEntries();
			if (summarized != calculated) {
				throw new SaftFormatException(MessageFormat.format(
						"O ficheiro resumido tem {0} documentos em {1} e o ficheiro original tem {2}.",
						String.valueOf(summarized), s.element, String.valueOf(calculated)));
			}
		}
	}

	private void checkTotals() throws TotalsMismatchException {
		// Below level 2 the comparison is skipped, but the totals stay readable through getTotals.
		if (validationLevel() < 2) {
			return;
		}
		StringBuilder differing = new StringBuilder();
		for (Section s : sections()) {
			// Every differing section is gathered, so a single exception names all of them,
			// separated by ", ".
			if (!totals.getDeclaredTotals().get(s).matches(totals.getCalculatedTotals().get(s))) {
				differing.append(differing.length() == 0 ? "" : ", ").append(s.element);
			}
		}
		if (differing.length() > 0) {
			throw new TotalsMismatchException("Os totais declarados n\u00e3o coincidem com os calculados em: "
					+ differing + ".");
		}
	}

	private int validationLevel() {
		String level = config.get("validationLevel");
		if (StringUtil.isEmpty(level, true)) {
			return DEFAULT_VALIDATION_LEVEL;
		}
		try {
			return Integer.parseInt(level.trim());
		} catch (NumberFormatException e) {
			return DEFAULT_VALIDATION_LEVEL;
		}
	}

	private static BigDecimal amount(String name, String text) throws SaftFormatException {
		try {
			// Accepts "12.50" or "-3"; a decimal comma such as "12,50" throws and becomes the
			// invalid-value error.
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw invalidValue(name, text);
		}
	}

	/**
	 * Returns rather than throws, so callers write "throw invalidValue(...)" and the compiler sees
	 * that the branch ends.
	 */
	private static SaftFormatException invalidValue(String name, String text) {
		return new SaftFormatException(MessageFormat.format("Valor inv\u00e1lido em {0}: \"{1}\".", name, text));
	}
}
