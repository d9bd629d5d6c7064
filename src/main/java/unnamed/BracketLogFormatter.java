/*
 * Renders a log event as one line of bracketed fields: the first letter of the level, the context,
 * the time padded to fieldWidth, each stack entry, then the message and any stack trace. A static
 * defaultFormatter is shared by callers that ask for the default, and setDefaultByName can replace
 * it with a formatter loaded by class name. The bracket characters are the first two characters of
 * the pattern string.
 */
package unnamed;

import java.util.Stack;

public final class BracketLogFormatter extends LogFormatter{

	public static BracketLogFormatter getDefault(){
		return defaultFormatter;
	}

	private static BracketLogFormatter forName(String name){
		if (name == null)
			return defaultFormatter;
		if (name.equalsIgnoreCase("default"))
			return defaultFormatter;
		// A name without a dot is treated as a simple class name and gets a fixed package prefix
		// before it is instantiated.
		if (name.indexOf(".") == -1)
			name = (new StringBuilder("pt.opensoft.logging.")).append(name).toString();
		return (BracketLogFormatter) ClassUtils.instantiate(name);
	}

	private static BracketLogFormatter setDefaultByName(String name){
		// Same lookup as forName, but the result also becomes the new default for later getDefault
		// calls.
		BracketLogFormatter newformatter = name != null ? name.equalsIgnoreCase("default") ? defaultFormatter : name.indexOf(".") == -1 ? (BracketLogFormatter) ClassUtils
				.instantiate((new StringBuilder("pt.opensoft.logging.")).append(name).toString()) : (BracketLogFormatter) ClassUtils.instantiate(name) : defaultFormatter;
		defaultFormatter = newformatter;
		return newformatter;
	}

	private static BracketLogFormatter setDefault(BracketLogFormatter newformatter){
		defaultFormatter = newformatter;
		return newformatter;
	}

	public BracketLogFormatter(){
		this("default", "[]", "yyyy-MM-dd HH:mm:ss", 4);
	}

	private BracketLogFormatter(String name, String pattern, String dateFormat, int fieldWidth){
		super(name);
		openBracket = '[';
		closeBracket = ']';
		this.pattern = null;
		this.dateFormat = null;
		this.fieldWidth = 0;
		setPattern(pattern);
		setDateFormat(dateFormat);
		// the width is always 4, whatever is passed in
		setFieldWidth(4);
	}

	public final String format(LogLevel logLevel, LogContext logContext, long time, Stack stack, Object message, Throwable throwable){
		StringBuffer sb = new StringBuffer();
		sb.append(openBracket);
		sb.append(logLevel.toString().charAt(0));
		sb.append(closeBracket);
		sb.append(' ');
		if (logContext != null){
			sb.append(openBracket);
			sb.append(logContext.toString());
			sb.append(closeBracket);
			sb.append(' ');
		}
		if (time >= 0L){
			String timeStr = Long.toString(time);
			sb.append(openBracket);
			sb.append(TextUtils.pad(timeStr, ' ', fieldWidth));
			sb.append(closeBracket);
			sb.append(' ');
		} else{
			// 3 + fieldWidth counts the two brackets and the trailing space that the timed branch
			// puts around the padded time, so a negative time leaves a blank of about the same
			// width.
			sb.append(TextUtils.pad("", ' ', 3 + fieldWidth));
		}
		if (stack != null && stack.size() > 0){
			sb.append(openBracket);
			for (int i = 0; i < stack.size(); i++){
				if (i > 0){
					// Entries after the first are separated by close bracket, space and open
					// bracket, so a stack of a and b prints [a] [b].
					sb.append(closeBracket).append(' ').append(openBracket);
				}
				sb.append(stack.elementAt(i));
			}

			sb.append(closeBracket);
			sb.append(' ');
		}
		if (message != null)
			sb.append(message.toString());
		if (throwable != null){
			if (message != null)
				sb.append(LogSeparators.MESSAGE_SEPARATOR);
			sb.append(TextUtils.stackTraceOf(throwable));
		}
		return sb.toString();
	}

	private String getPattern(){
		return pattern;
	}

	private String getDateFormat(){
		return dateFormat;
	}

	private char getOpenBracket(){
		return openBracket;
	}

	private char getCloseBracket(){
		return closeBracket;
	}

	private int getFieldWidth(){
		return fieldWidth;
	}

	private void setPattern(String newpattern){
		// The pattern must have at least two characters or charAt throws; any further characters
		// are kept only in pattern.
		openBracket = newpattern.charAt(0);
		closeBracket = newpattern.charAt(1);
		pattern = newpattern;
	}

	private void setDateFormat(String dateFormat){
		this.dateFormat = dateFormat;
	}

	private void setFieldWidth(int width){
		fieldWidth = width;
	}

	protected static BracketLogFormatter defaultFormatter = new BracketLogFormatter();
	private char openBracket;
	private char closeBracket;
	private String pattern;
	private String dateFormat;
	private int fieldWidth;
}
