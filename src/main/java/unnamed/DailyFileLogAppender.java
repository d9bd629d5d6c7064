/*
 * Writes formatted log lines to one file per day, named prefix-date.log and opened for appending
 * in AppLogger.encoding with autoflush. currentDay records the day of the open file, and 0 means
 * no file is open. When an event's day differs, append closes the writer and then reopens it, so
 * the first line of a new day goes to a new file.
 */
package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Stack;

public final class DailyFileLogAppender extends LogAppender{

	public DailyFileLogAppender(){
		this("logs/stdout");
	}

	public DailyFileLogAppender(String filePrefix){
		this(filePrefix, true);
	}

	public DailyFileLogAppender(String filePrefix, boolean immediateFlush){
		this(filePrefix, BracketLogFormatter.defaultFormatter, immediateFlush);
	}

	private DailyFileLogAppender(String filePrefix, BracketLogFormatter formatter, boolean immediateFlush){
		super(filePrefix, formatter, immediateFlush);
		this.filePrefix = null;
		writer = null;
		currentDay = 0;
		setFilePrefix(filePrefix);
	}

	private synchronized void closeWriter(){
		if (writer == null)
			return;
		writer.close();
		writer = null;
		currentDay = 0;
	}

	@Override
	protected final void finalize() throws Throwable{
		closeWriter();
		super.finalize();
	}

	public final String getFilePrefix(){
		return filePrefix;
	}

	private synchronized void openWriter(){
		if (writer != null)
			return;
		LogContext date = new LogContext();
		currentDay = date.getDay();
		try{
			// The true flag appends to an existing file of the same day, so a restart keeps the
			// earlier lines. With prefix logs/stdout and date string D, the file is
			// logs/stdout-D.log.
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream((new StringBuilder(String.valueOf(filePrefix))).append("-").append(date.getDateString()).append(".log").toString(), true),
					AppLogger.encoding), true);
		}
		catch (IOException e){
			throw new LoggingException(e);
		}
	}

	@Override
	public final void writeLine(String line){
		super.writeLine(line);
		// Needs an open writer; append makes sure of this by calling openWriter first.
		writer.println(line);
	}

	@Override
	public final void append(LogLevel logLevel, LogContext logContext, long time, Stack stack, Object message, Throwable throwable){
		String line = formatter.format(logLevel, logContext, time, stack, message, throwable);
		// a new day starts a new file
		if (logContext.getDay() != currentDay)
			closeWriter();
		if (writer == null)
			openWriter();
		writeLine(line);
	}

	private void setFilePrefix(String filePrefix){
		closeWriter();
		this.filePrefix = filePrefix;
	}

	private String filePrefix;
	private PrintWriter writer;
	private int currentDay;
}
