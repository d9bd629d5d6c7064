/*
 * Turns one log event into the text of a line; subclasses decide the layout.
 */
package unnamed;

import java.util.Stack;

public abstract class LogFormatter{

	public LogFormatter(String name){
		this.name = name;
	}

	public abstract String format(LogLevel logLevel, LogContext logContext, long time, Stack stack, Object message, Throwable throwable);

	private final String name;
}
