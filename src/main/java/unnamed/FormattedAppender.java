/*
 * Base of appenders that send each event as a whole message to a list of recipients: it keeps the
 * session name, the subject and the destination's recipients, and formatMessage renders an event
 * with the bracket formatter, leaving out the time.
 */
package unnamed;

import java.util.Stack;

public abstract class FormattedAppender extends LogAppender{

	public FormattedAppender(LogDestination destination, String sessionName, String subject){
		super(sessionName, BracketLogFormatter.getDefault(), true);
		this.sessionName = sessionName;
		this.subject = subject;
		this.recipients = destination.getRecipients();
	}

	protected String formatMessage(LogLevel logLevel, LogContext logContext, Stack stack, Object message, Throwable throwable){
		return formatter.format(logLevel, logContext, -1L, stack, message, throwable);
	}

	protected String sessionName;
	protected String subject;
	protected String[] recipients;
}
