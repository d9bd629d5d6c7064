/*
 * Prints to standard output the totals of each SAF-T section, declared beside calculated, with a
 * mark on the rows that differ.
 */
package unnamed;

import java.math.BigDecimal;

import unnamed.SourceDocumentsTotals.Section;

public final class TotalsPrinter {
	/**
	 * Section in 28 columns left-aligned, row label in 20 left-aligned, declared and calculated in
	 * 20 each right-aligned, then the mark and a line break.
	 */
	private static final String ROW = "%-28s %-20s %20s %20s%s%n";

	private TotalsPrinter() {
	}

	public static void print(SourceDocumentsTotals calculated, SourceDocumentsTotals declared) {
		System.out.printf(ROW, "Sec\u00e7\u00e3o", "", "Declarado", "Calculado", "");
		for (Section section : Section.values()) {
			LegacySaftTotals c = calculated.get(section);
			LegacySaftTotals d = declared.get(section);
			// Entry counts are longs, wrapped in BigDecimal so one row method prints counts and
			// amounts alike.
			row(section.label, "N.\u00ba de documentos", BigDecimal.valueOf(d.getNumberOfEntries()),
					BigDecimal.valueOf(c.getNumberOfEntries()));
			row("", "Total a d\u00e9bito", d.getTotalDebit(), c.getTotalDebit());
			row("", "Total a cr\u00e9dito", d.getTotalCredit(), c.getTotalCredit());
		}
	}

	private static void row(String section, String label, BigDecimal declared, BigDecimal calculated) {
		// compareTo ignores scale, so 150.5 against 150.50 gets no mark, while equals would call
		// them different; any real difference appends "  *".
		String mark = declared.compareTo(calculated) == 0 ? "" : "  *";
		System.out.printf(ROW, section, label, declared.toPlainString(), calculated.toPlainString(), mark);
	}
}
