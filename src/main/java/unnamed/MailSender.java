/*
 * Sends one plain-text mail through the SMTP server of a MailConfig, with the subject prefixed by
 * the session name in brackets. Failures are not caught: they reach the caller.
 */
package unnamed;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public final class MailSender{

	// The logger is not written to: a mail appender on that logger would be called again.
	public static void send(String sessionName, MailConfig config, String subject, String[] recipients, String text, AppLogger logger) throws MessagingException{
		Properties properties = new Properties();
		properties.put("mail.smtp.host", config.getHost());
		properties.put("mail.smtp.port", String.valueOf(config.getPort()));
		MimeMessage mail = new MimeMessage(Session.getInstance(properties));
		mail.setFrom(new InternetAddress(config.getSender()));
		for (int i = 0; i < recipients.length; i++)
			mail.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients[i]));
		mail.setSubject("[" + sessionName + "] " + subject, AppLogger.encoding);
		mail.setText(text, AppLogger.encoding);
		Transport.send(mail);
	}
}
