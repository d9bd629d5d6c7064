/*
 * Which periods a SAF-T file may be given for: legacy versions only before July 2017, and no year
 * before 2014.
 */
package unnamed;

public final class PeriodRules {

	private PeriodRules() {
	}

	public static boolean isVersionAllowed(int year, int month, SaftVersion version) {
		return !version.isLegacy() || year < 2017 || year == 2017 && month < 7;
	}

	public static boolean isYearAllowed(int year) {
		return year >= 2014;
	}
}
