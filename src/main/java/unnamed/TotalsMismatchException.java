/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package unnamed;

public class TotalsMismatchException extends Exception {

	public TotalsMismatchException(String message) {
		super(message);
	}
}
