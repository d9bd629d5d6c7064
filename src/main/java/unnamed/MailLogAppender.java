/*
 * Formats a log event with the inherited formatMessage and mails it through MailSender, using the
 * stored mail settings with the inherited session name, subject and recipients. Any Exception
 * raised while sending is caught and logged as an error on the root logger, so it never reaches
 * the caller.
 */
package unnamed;

import java.util.Stack;

public final class MailLogAppender extends FormattedAppender{

	public MailLogAppender(LogDestination destination, String sessionName, MailConfig mailConfig, String subject){
		super(destination, sessionName, subject);
		this.mailConfig = mailConfig;
	}

	@Override
	public final void append(LogLevel logLevel, LogContext logContext, long time, Stack stack, Object message, Throwable throwable){
		try{
			MailSender.send(sessionName, mailConfig, subject, recipients, formatMessage(logLevel, logContext, stack, message, throwable), AppLogger.getRootLogger().getParent());
		}
		catch (Exception e){
			AppLogger.getRootLogger().error((new StringBuilder("Ocorreu um erro no envio do mail de log:")).append(e).toString());
		}
	}

	private MailConfig mailConfig;
}
