/*
 * The totals of one SAF-T section: number of entries, total debit and total credit. A legacy
 * file (SalesInvoices only) reports its calculated SalesInvoices section in this form.
 */
package unnamed;

import java.math.BigDecimal;

public class LegacySaftTotals {
	private long numberOfEntries;
	private BigDecimal totalDebit = BigDecimal.ZERO;
	private BigDecimal totalCredit = BigDecimal.ZERO;

	public long getNumberOfEntries() {
		return numberOfEntries;
	}

	public BigDecimal getTotalDebit() {
		return totalDebit;
	}

	public BigDecimal getTotalCredit() {
		return totalCredit;
	}

	void setNumberOfEntries(long numberOfEntries) {
		this.numberOfEntries = numberOfEntries;
	}

	void setTotalDebit(BigDecimal totalDebit) {
		this.totalDebit = totalDebit;
	}

	void setTotalCredit(BigDecimal totalCredit) {
		this.totalCredit = totalCredit;
	}

	void addEntry() {
		numberOfEntries++;
	}

	void add(BigDecimal debit, BigDecimal credit) {
		totalDebit = totalDebit.add(debit);
		totalCredit = totalCredit.add(credit);
	}

	/* Same count and amounts, whatever the scale of the amounts. */
	boolean matches(LegacySaftTotals other) {
		return numberOfEntries == other.numberOfEntries
				&& totalDebit.compareTo(other.totalDebit) == 0
				&& totalCredit.compareTo(other.totalCredit) == 0;
	}
}
