/*
 * Small builders of SAF-T XML for the tests.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class SaftXml {
	/**
	 * Forty characters whose indexes 0, 10, 20 and 30 hold a, 0, A and k, the HashCharacters that
	 * SaftAnalyserTest expects.
	 */
	static final String HASH = "abcdefghij0123456789ABCDEFGHIJklmnopqrst";

	private SaftXml() {
	}

	/**
	 * Children are pasted in as raw markup with no escaping: a plain string becomes text and an el
	 * result becomes a nested element.
	 */
	static String el(String name, String... children) {
		StringBuilder sb = new StringBuilder("<").append(name).append('>');
		for (String child : children) {
			sb.append(child);
		}
		return sb.append("</").append(name).append('>').toString();
	}

	static String auditFile(String version, String... body) {
		// The version ends the namespace, so auditFile("1.03_01", ...) yields a namespace that a
		// 1.04_01 validator rejects.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AuditFile xmlns=\"urn:OECD:StandardAuditFile-Tax:PT_"
				+ version + "\">" + String.join("", body) + "</AuditFile>";
	}

	static String header(String version, String nif, String start, String end) {
		return el("Header", el("AuditFileVersion", version), el("TaxRegistrationNumber", nif),
				el("StartDate", start), el("EndDate", end));
	}

	static String customer(String id, String taxId, String country) {
		return el("Customer", el("CustomerID", id), el("CustomerTaxID", taxId),
				el("BillingAddress", el("City", "Lisboa"), el("Country", country)));
	}

	/* A line: D or C, its amount, tax code and percentage. */
	static String line(String dc, String amount, String taxCode, String percentage) {
		// The day is 1 followed by the amount's first character: "10" gives 2020-07-11 and "4.50"
		// gives 2020-07-14; any dc other than D yields a CreditAmount.
		return el("Line", el("TaxPointDate", "2020-07-1" + amount.charAt(0)),
				el("D".equals(dc) ? "DebitAmount" : "CreditAmount", amount),
				el("Tax", el("TaxType", "IVA"), el("TaxCountryRegion", "PT"), el("TaxCode", taxCode),
						el("TaxPercentage", percentage)));
	}

	static String invoice(String number, String status, String... lines) {
		// Every invoice refers to customer C1, carries HASH and declares a GrossTotal of 0.
		return el("Invoice", el("InvoiceNo", number), el("DocumentStatus", el("InvoiceStatus", status)),
				el("Hash", HASH), el("CustomerID", "C1"), String.join("", lines),
				el("DocumentTotals", el("GrossTotal", "0")));
	}

	static String salesInvoices(long entries, String debit, String credit, String... invoices) {
		// The declared totals are taken as given, not summed from the invoices, so tests can
		// declare totals that disagree.
		return el("SalesInvoices", el("NumberOfEntries", String.valueOf(entries)), el("TotalDebit", debit),
				el("TotalCredit", credit), String.join("", invoices));
	}

	static File write(Path dir, String xml) throws IOException {
		// A fresh name in dir on each call, so one test can write several files.
		Path file = Files.createTempFile(dir, "saft", ".xml");
		Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
		return file.toFile();
	}
}
