/*
 * Checks PeriodRules against versions resolved by SaftFileInspector: version 1.02_01 is allowed up
 * to June 2017 and not after, 1.04_01 is allowed in March 2018, and 2014 is allowed while 2013 is
 * not.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PeriodRulesTest {

	@Test
	void legacyVersionsEndWithJune2017AndNoYearBefore2014IsTaken() throws Exception {
		SaftVersion legacy = SaftFileInspector.resolveVersion(false, "1.02_01");
		assertTrue(PeriodRules.isVersionAllowed(2017, 6, legacy));
		assertFalse(PeriodRules.isVersionAllowed(2017, 7, legacy));
		assertFalse(PeriodRules.isVersionAllowed(2018, 3, legacy));
		assertTrue(PeriodRules.isVersionAllowed(2018, 3, SaftFileInspector.resolveVersion(false, "1.04_01")));

		assertTrue(PeriodRules.isYearAllowed(2014));
		assertFalse(PeriodRules.isYearAllowed(2013));
	}
}
