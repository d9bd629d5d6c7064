/*
 * Tests the summary SaftAnalyser writes: lines folded into LineSummary, the customer's tax id and
 * the hash characters taken in, MasterFiles left out, and a summary that validates with the same
 * totals.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static unnamed.SaftXml.auditFile;
import static unnamed.SaftXml.customer;
import static unnamed.SaftXml.el;
import static unnamed.SaftXml.header;
import static unnamed.SaftXml.invoice;
import static unnamed.SaftXml.line;
import static unnamed.SaftXml.salesInvoices;
import static unnamed.SaftXml.write;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SaftAnalyserTest {
	@TempDir
	Path dir;

	/**
	 * Empty configuration for the two validators in the compressed-form test.
	 */
	private final Map<String, String> config = new HashMap<String, String>();

	private File full(String customerId) throws Exception {
		// Four lines: credits 10 and 5 at NOR 23, credit 4.50 at RED 6 and debit 1 at NOR 23,
		// which give the declared credit 19.50 and debit 1 below.
		String invoice = invoice("FT 1", "N", line("C", "10", "NOR", "23"), line("C", "4.50", "RED", "6"),
				line("C", "5", "NOR", "23"), line("D", "1", "NOR", "23"));
		// The MasterFiles customer gets the given id, while every invoice from SaftXml refers to
		// C1, so full("C2") leaves the invoice's customer unmatched.
		return write(dir, auditFile("1.04_01", header("1.04_01", "500000000", "2020-07-01", "2020-07-31"),
				el("MasterFiles", customer(customerId, "123456789", "PT")),
				el("GeneralLedgerEntries", el("NumberOfEntries", "0")),
				el("SourceDocuments", salesInvoices(1, "1", "19.50", invoice))));
	}

	private static SaftAnalyser analyser() throws Exception {
		return new SaftAnalyser(SaftFileInspector.resolveVersion(false, "1.04_01"), new HashMap<String, String>());
	}

	/**
	 * Lists element children as name=text for leaves and as bare names for elements that have
	 * child elements, so a nested element shows only its name.
	 */
	private static List<String> childNames(Element e) {
		List<String> names = new ArrayList<String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				names.add(n.getNodeName() + (((Element) n).getElementsByTagName("*").getLength() > 0 ? "" : "=" + n.getTextContent()));
			}
		}
		return names;
	}

	@Test
	void summaryFoldsLinesAndTakesInCustomerAndHash() throws Exception {
		SaftAnalyser a = analyser();
		a.analyse(full("C1"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		a.writeTo(out);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();

		assertEquals("eFaturaMD", root.getNodeName());
		// MasterFiles and GeneralLedgerEntries of the input are expected to be left out.
		assertEquals("[Header, SourceDocuments]", childNames(root).toString());
		assertEquals("eFaturaMDVersion=0.0.1",
				childNames((Element) root.getElementsByTagName("Header").item(0)).get(0));
		Element invoice = (Element) root.getElementsByTagName("Invoice").item(0);
		// HashCharacters a0Ak are the characters at indexes 0, 10, 20 and 30 of SaftXml.HASH; the
		// tax id and country come from the MasterFiles customer.
		assertEquals("[InvoiceNo=FT 1, DocumentStatus, HashCharacters=a0Ak, CustomerTaxID=123456789,"
				+ " CustomerTaxIDCountry=PT, LineSummary, LineSummary, LineSummary, DocumentTotals]",
				childNames(invoice).toString());
		List<String> summaries = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			Element s = (Element) invoice.getElementsByTagName("LineSummary").item(i);
			summaries.add(childNames(s).toString());
		}
		// Credits 10 (dated 2020-07-11) and 5 (dated 2020-07-15) share NOR 23 and fold into one
		// Amount=15 dated 07-11, the first line's date; the RED credit and the debit stay on their
		// own.
		assertEquals("[[TaxPointDate=2020-07-11, DebitCreditIndicator=C, Amount=15, Tax], "
				+ "[TaxPointDate=2020-07-14, DebitCreditIndicator=C, Amount=4.50, Tax], "
				+ "[TaxPointDate=2020-07-11, DebitCreditIndicator=D, Amount=1, Tax]]", summaries.toString());
	}

	@Test
	void summaryValidatesInCompressedFormWithTheSameTotals() throws Exception {
		SaftAnalyser a = analyser();
		File input = full("C1");
		a.analyse(input);
		File summary = dir.resolve("resumido.xml").toFile();
		OutputStream out = new FileOutputStream(summary);
		a.writeTo(out);
		out.close();

		SaftValidator full = new SaftValidator(config, "1.04_01", false);
		// The full file is validated with the analyser attached; the summary is then validated on
		// its own by a second validator.
		full.setAnalyser(a);
		full.validate(input);
		SaftValidator compressed = new SaftValidator(config, "1.04_01", false);
		compressed.validate(summary);
		// Totals calculated from the summary's LineSummary amounts must match the input: one
		// invoice, debit 1 and credit 15 + 4.50 = 19.50.
		LegacySaftTotals totals = ((SaftTotals) compressed.getTotals()).getCalculatedTotals().getSalesInvoices();
		assertEquals(1, totals.getNumberOfEntries());
		assertEquals("1 19.50", totals.getTotalDebit() + " " + totals.getTotalCredit());
	}

	@Test
	void customerMissingFromMasterFilesIsAFormatError() throws Exception {
		// The invoice names customer C1, which full("C2") does not put in MasterFiles.
		assertThrows(SaftFormatException.class, () -> analyser().analyse(full("C2")));
	}
}
