/*
 * The totals of the three SourceDocuments sections of a SAF-T file: sales invoices, working
 * documents and payments. Section names the element of each section, of its documents and of
 * their status.
 */
package unnamed;

public class SourceDocumentsTotals {

	enum Section {
		SALES_INVOICES("SalesInvoices", "Invoice", "InvoiceStatus", "Faturas"),
		WORKING_DOCUMENTS("WorkingDocuments", "WorkDocument", "WorkStatus", "Documentos de confer\u00eancia"),
		PAYMENTS("Payments", "Payment", "PaymentStatus", "Recibos");

		final String element;
		final String document;
		final String status;
		final String label;

		Section(String element, String document, String status, String label) {
			this.element = element;
			this.document = document;
			this.status = status;
			this.label = label;
		}

		static Section of(String element) {
			for (Section s : values()) {
				if (s.element.equals(element)) {
					return s;
				}
			}
			return null;
		}
	}

	private final LegacySaftTotals salesInvoices = new LegacySaftTotals();
	private final LegacySaftTotals workingDocuments = new LegacySaftTotals();
	private final LegacySaftTotals payments = new LegacySaftTotals();

	public LegacySaftTotals getSalesInvoices() {
		return salesInvoices;
	}

	public LegacySaftTotals getWorkingDocuments() {
		return workingDocuments;
	}

	public LegacySaftTotals getPayments() {
		return payments;
	}

	LegacySaftTotals get(Section section) {
		switch (section) {
		case SALES_INVOICES:
			return salesInvoices;
		case WORKING_DOCUMENTS:
			return workingDocuments;
		default:
			return payments;
		}
	}
}
