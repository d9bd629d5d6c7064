/*
 * Separators used in log text: MESSAGE_SEPARATOR, the line separator, goes between a message and
 * its stack trace.
 */
package unnamed;

public final class LogSeparators{

	public static final String MESSAGE_SEPARATOR = System.getProperty("line.separator");
}
