/*
 * The totals of a SAF-T file: as declared in each section, as calculated from its documents, and
 * the control totals (the documents that are not cancelled, with the calculated amounts).
 */
package unnamed;

public class SaftTotals {
	private final SourceDocumentsTotals declared = new SourceDocumentsTotals();
	private final SourceDocumentsTotals calculated = new SourceDocumentsTotals();
	private final SourceDocumentsTotals control = new SourceDocumentsTotals();

	public SourceDocumentsTotals getDeclaredTotals() {
		return declared;
	}

	public SourceDocumentsTotals getCalculatedTotals() {
		return calculated;
	}

	public SourceDocumentsTotals getControlTotals() {
		return control;
	}
}
