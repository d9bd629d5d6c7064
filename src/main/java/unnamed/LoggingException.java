/*
 * An unchecked wrapper for a failure of the logging code, such as a log file that cannot be opened.
 */
package unnamed;

public class LoggingException extends RuntimeException{

	public LoggingException(Throwable cause){
		super(cause);
	}
}
