/*
 * Checked failure for a SAF-T file whose content breaks the expected format.
 */
package unnamed;

public class SaftFormatException extends Exception {

	public SaftFormatException(String message) {
		super(message);
	}
}
