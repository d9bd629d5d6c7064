/*
 * Receives the log events that pass a logger and writes them somewhere, as text from its formatter.
 * The base writeLine writes nothing; subclasses that write lines override it.
 */
package unnamed;

import java.util.Stack;

public abstract class LogAppender{

	public LogAppender(String name, LogFormatter formatter, boolean immediateFlush){
		this.name = name;
		this.formatter = formatter;
		this.immediateFlush = immediateFlush;
	}

	public void setImmediateFlush(boolean immediateFlush){
		this.immediateFlush = immediateFlush;
	}

	public void writeLine(String line){
	}

	public abstract void append(LogLevel logLevel, LogContext logContext, long time, Stack stack, Object message, Throwable throwable);

	protected LogFormatter formatter;
	private final String name;
	private boolean immediateFlush;
}
