/*
 * An unchecked exception that carries a message and no cause.
 */
package unnamed;

public class ServiceUnavailableException extends RuntimeException {

	public ServiceUnavailableException(String message) {
		super(message);
	}
}
