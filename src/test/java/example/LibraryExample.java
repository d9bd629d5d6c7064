/*
 * The library's example: a persistence unit on H2 in memory set up by CustomConnector and
 * SessionProfilerImpl, a DAO and an EntityManagerHolder over it, and a CompositeLogger writing to a
 * daily file and mailing warnings to an in-process GreenMail. It prints what each step did and
 * where the log lines went. Run it with: mvn -B test-compile exec:java
 */
package example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import unnamed.AbstractEntityDao;
import unnamed.AppLogger;
import unnamed.CompositeLogger;
import unnamed.ConnectionDiagnostics;
import unnamed.DailyFileLogAppender;
import unnamed.EntityManagerHolder;
import unnamed.LogContext;
import unnamed.LogDestination;
import unnamed.LogLevel;
import unnamed.MailConfig;
import unnamed.MailLogAppender;

public class LibraryExample {

	/** The data access object of Note. */
	public static class NoteDao extends AbstractEntityDao {
		public NoteDao(EntityManager entityManager) {
			super(Note.class, entityManager);
		}
	}

	/** Holds one EntityManager of the example unit. */
	public static class ExampleHolder extends EntityManagerHolder {
		protected String getPersistenceUnitName() {
			return "example";
		}
	}

	public static void main(String[] args) throws Exception {
		// the default logger and DailyFileLogAppender write under logs/, which must exist
		new File("logs").mkdirs();
		File sessionLog = new File("logs/stdout-" + new LogContext().getDateString() + ".log");
		long start = sessionLog.length();

		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		CompositeLogger logger = new CompositeLogger();
		logger.addLogger(new AppLogger("example", LogLevel.INFO, new DailyFileLogAppender("logs/example")));
		logger.addLogger(new AppLogger("example", LogLevel.WARNING, new MailLogAppender(new LogDestination(new String[] { "ops@localhost" }),
				"example", new MailConfig("localhost", smtp.getSmtp().getPort(), "example@localhost"), "log event")));
		logger.log(LogLevel.INFO, "example started");
		logger.log(LogLevel.WARNING, "a warning, also mailed");
		MimeMessage[] mails = smtp.getReceivedMessages();
		System.out.println("1. CompositeLogger: both lines in logs/example-" + new LogContext().getDateString() + ".log, "
				+ mails.length + " mail to ops@localhost, subject " + (mails.length > 0 ? mails[0].getSubject() : "-"));
		smtp.stop();

		ExampleHolder holder = new ExampleHolder();
		holder.open();
		NoteDao dao = new NoteDao(holder.getEntityManager());
		List notes = dao.findAll();
		System.out.println("2. Opened unit example: the import file put " + notes.size() + " notes in NOTE");
		holder.beginTransaction();
		dao.persist(new Note(3, "added in a transaction"));
		holder.getEntityManager().flush();
		Connection connection = holder.getEntityManager().unwrap(Connection.class);
		System.out.println("3. In a transaction: " + dao.findAll().size() + " notes, on connection "
				+ ((ConnectionDiagnostics) connection).getConnectionName() + " (" + connection.getClass().getSimpleName() + ")");
		holder.rollbackTransaction();
		System.out.println("4. Rolled back: " + dao.findAll().size() + " notes");
		Thread.sleep(600);
		holder.getEntityManager().clear();
		System.out.println("5. After 600 ms idle, past the 500 ms cache expiry: note 1 is " + ((Note) dao.findById(1L)).getTitle());
		holder.close();

		byte[] bytes = Files.readAllBytes(sessionLog.toPath());
		String[] lines = new String(bytes, (int) start, bytes.length - (int) start, StandardCharsets.UTF_8).split("\n");
		int traced = 0;
		for (String line : lines)
			if (line.startsWith("[D]"))
				traced++;
		System.out.println("6. Session log " + sessionLog + ": " + traced + " session event lines, and the categorized lines:");
		for (String line : lines)
			if (line.startsWith("[") && !line.startsWith("[D]"))
				System.out.println("   " + line);
	}
}
