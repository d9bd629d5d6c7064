/*
 * Tests MailLogAppender against an in-process GreenMail server, and the error it logs when the
 * send is refused.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

class MailLogAppenderTest {

	@Test
	void anEventIsMailedToEachRecipient() throws Exception {
		// A dynamic port keeps the test off any fixed port that may already be taken.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try {
			AppLogger logger = new AppLogger("mail", LogLevel.WARNING, appender(smtp.getSmtp().getPort()));
			// INFO is below the logger's WARNING level, so only the second call should send mail.
			logger.log(LogLevel.INFO, "not at WARNING");
			logger.log(LogLevel.WARNING, "disk almost full");
			MimeMessage[] mails = smtp.getReceivedMessages();
			// One event sent to two recipients arrives as two received messages; the subject is
			// the appender's name in brackets followed by its subject text.
			assertEquals(2, mails.length);
			assertEquals("[app] log event", mails[0].getSubject());
			assertTrue(GreenMailUtil.getBody(mails[0]).contains("disk almost full"));
		} finally {
			smtp.stop();
		}
	}

	@Test
	void aRefusedSendIsLoggedAsAnErrorOnTheRootLogger() throws Exception {
		// Opening and closing a socket yields a port with nothing listening, so the mail send is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		List<String> seen = new ArrayList<String>();
		AppLogger root = AppLogger.getRootLogger();
		LogAppender[] saved = root.appenders;
		// The send error goes to the root logger, whose appenders are replaced by a collector to
		// catch it and restored in finally.
		root.appenders = new LogAppender[] { LoggingTest.collector(seen) };
		try {
			new AppLogger("mail", LogLevel.WARNING, appender(port)).log(LogLevel.SEVERE, "lost");
		} finally {
			root.appenders = saved;
		}
		assertEquals(1, seen.size());
		assertTrue(seen.get(0).startsWith("SEVERE Ocorreu um erro no envio do mail de log:"), seen.get(0));
	}

	private static MailLogAppender appender(int port) {
		return new MailLogAppender(new LogDestination(new String[] { "ops@localhost", "dev@localhost" }), "app",
				new MailConfig("localhost", port, "app@localhost"), "log event");
	}
}
