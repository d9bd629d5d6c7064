/*
 * Tests the rules of SaftValidator: well-formed XML, the expected root, the Header's issuer and
 * period, the unavailable years, the totals check by validation level and legacy totals.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static unnamed.SaftXml.auditFile;
import static unnamed.SaftXml.el;
import static unnamed.SaftXml.header;
import static unnamed.SaftXml.invoice;
import static unnamed.SaftXml.line;
import static unnamed.SaftXml.salesInvoices;
import static unnamed.SaftXml.write;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class SaftValidatorTest {
	@TempDir
	Path dir;

	private final Map<String, String> config = new HashMap<String, String>();

	/**
	 * The values under emitente, ano and mes are what the headers are expected to match: a file
	 * with another number or an August period fails.
	 */
	SaftValidatorTest() {
		config.put("emitente", "500000000");
		config.put("ano", "2020");
		config.put("mes", "07");
	}

	private File file(String version, String nif, String start, String end, String sections) throws Exception {
		return write(dir, auditFile(version, header(version, nif, start, end), el("SourceDocuments", sections)));
	}

	private SaftValidator validator(String version, boolean sendMode) {
		return new SaftValidator(config, version, sendMode);
	}

	private static String oneInvoice(String declaredCredit) {
		// Two invoices: FT 1 with status N and credit 10.00, and FT 2 with status A and credit 7;
		// the declared debit is 0 and the declared credit is the argument.
		return salesInvoices(2, "0", declaredCredit, invoice("FT 1", "N", line("C", "10.00", "NOR", "23")),
				invoice("FT 2", "A", line("C", "7", "NOR", "23")));
	}

	@Test
	void malformedXmlRaisesSaxExceptionWithTheParserMessage() throws Exception {
		// An unclosed Header makes the XML malformed, which should surface as the parser's own
		// SAXException, not as a SaftSchemaException.
		File bad = write(dir, auditFile("1.04_01", "<Header>"));
		SAXException e = assertThrows(SAXException.class, () -> validator("1.04_01", false).validate(bad));
		assertFalse(e instanceof SaftSchemaException);
		assertFalse(e.getMessage().isEmpty());
	}

	@Test
	void rootOtherThanTheVersionExpectsRaisesSchemaException() throws Exception {
		File otherRoot = write(dir, "<?xml version=\"1.0\"?><Faturas/>");
		// The same structure under the 1.03_01 namespace, which a 1.04_01 validator is expected to
		// reject like a foreign root.
		File otherNamespace = file("1.03_01", "500000000", "2020-07-01", "2020-07-31", "");
		assertThrows(SaftSchemaException.class, () -> validator("1.04_01", false).validate(otherRoot));
		assertThrows(SaftSchemaException.class, () -> validator("1.04_01", false).validate(otherNamespace));
	}

	@Test
	void headerMustMatchIssuerPeriodAndAvailableYears() throws Exception {
		// A start date in June passes in send mode as long as the end date is in July 2020.
		File ok = file("1.04_01", "500000000", "2020-06-15", "2020-07-31", oneInvoice("10"));
		validator("1.04_01", true).validate(ok);

		File otherNif = file("1.04_01", "999999990", "2020-07-01", "2020-07-31", oneInvoice("10"));
		assertThrows(SaftFormatException.class, () -> validator("1.04_01", false).validate(otherNif));

		File otherPeriod = file("1.04_01", "500000000", "2020-08-01", "2020-08-31", oneInvoice("10"));
		assertThrows(SaftFormatException.class, () -> validator("1.04_01", false).validate(otherPeriod));

		// With 2020 listed as unavailable, the same file passes outside send mode and fails in it.
		config.put("anosIndisponiveis", "2019;2020");
		validator("1.04_01", false).validate(ok);
		assertThrows(SaftFormatException.class, () -> validator("1.04_01", true).validate(ok));
	}

	@Test
	void declaredTotalsDifferentFromCalculatedFailAtLevelTwoOnly() throws Exception {
		// Declaring 17 = 10 + 7 counts the A invoice's credit, which the calculated total of 10.00
		// leaves out; both invoices still count as entries, while the control totals count one.
		File f = file("1.04_01", "500000000", "2020-07-01", "2020-07-31", oneInvoice("17"));
		SaftValidator strict = validator("1.04_01", false);
		assertThrows(TotalsMismatchException.class, () -> strict.validate(f));
		SaftTotals totals = (SaftTotals) strict.getTotals();
		// compareTo is used because BigDecimal.equals also compares scale; the totals stay
		// readable after the exception.
		assertEquals(0, new BigDecimal("17").compareTo(totals.getDeclaredTotals().getSalesInvoices().getTotalCredit()));
		assertEquals(2, totals.getCalculatedTotals().getSalesInvoices().getNumberOfEntries());
		// equals here expects the calculated credit to keep the scale of the line's 10.00.
		assertEquals(new BigDecimal("10.00"), totals.getCalculatedTotals().getSalesInvoices().getTotalCredit());
		assertEquals(1, totals.getControlTotals().getSalesInvoices().getNumberOfEntries());

		// At validation level 1 the same mismatch is accepted, while with no level set it fails.
		config.put("validationLevel", "1");
		validator("1.04_01", false).validate(f);
	}

	@Test
	void legacyVersionReportsCalculatedSalesInvoices() throws Exception {
		// A Payments section declaring 9 entries is added; the legacy totals are still expected to
		// report the sales invoices only.
		String sections = oneInvoice("10") + el("Payments", el("NumberOfEntries", "9"));
		SaftValidator v = validator("1.02_01", false);
		v.validate(file("1.02_01", "500000000", "2020-07-01", "2020-07-31", sections));
		LegacySaftTotals totals = (LegacySaftTotals) v.getTotals();
		assertEquals(2, totals.getNumberOfEntries());
		assertEquals(new BigDecimal("10.00"), totals.getTotalCredit());
		// ZERO has scale 0, so the debit is expected without decimals when no line has a debit.
		assertEquals(BigDecimal.ZERO, totals.getTotalDebit());
	}
}
