/*
 * VersionChecker.isCompatible takes the client version, the blocker version and an optional SAF-T
 * minimum, refusing a client below either limit and recording which one in getFailureReason. A
 * fresh checker is made for each refusal.
 */
package pt.at.factemicli.cmdProcessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionCheckerTest {

	@Test
	void aClientBelowTheBlockerOrTheSaftMinimumIsRefused() {
		VersionChecker checker = new VersionChecker();
		// 1.9.9 falls below 1.10.0 only because parts compare as numbers, 9 < 10.
		assertFalse(checker.isCompatible("1.9.9", "1.10.0", null));
		assertEquals(VersionCheckError.VERSION_NUMBER_INFERIOR_TO_BLOCKER_VERSION, checker.getFailureReason());

		checker = new VersionChecker();
		// 1.2.0 clears the blocker 1.1.0 but not the SAF-T minimum 1.2.1.
		assertFalse(checker.isCompatible("1.2.0", "1.1.0", "1.2.1"));
		assertEquals(VersionCheckError.SAFT_VERSION_NUMBER_INFERIOR_TO_BLOCKER_VERSION, checker.getFailureReason());
	}

	@Test
	void aClientAtOrAboveBothIsAcceptedWhateverItsSuffix() {
		VersionChecker checker = new VersionChecker();
		// The "-rc1" suffix does not stop 2.0.0-rc1 from meeting 2.0.0.
		assertTrue(checker.isCompatible("2.0.0-rc1", "1.9.9", "2.0.0"));
		assertTrue(checker.isCompatible("2.0", "1.9.9", null));
	}
}
