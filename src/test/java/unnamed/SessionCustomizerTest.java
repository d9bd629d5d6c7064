/*
 * Tests the session customizers, the profiler and the cache eviction on the example persistence
 * unit, reading what they wrote to the default logger's daily file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import example.LibraryExample.ExampleHolder;
import example.Note;

class SessionCustomizerTest {

	/**
	 * The default logger's daily file, relative to the working directory and named with today's
	 * date string from LogContext.
	 */
	private static final File LOG = new File("logs/stdout-" + new LogContext().getDateString() + ".log");

	@BeforeAll
	static void makeLogFolder() {
		// The logs folder must exist before the default logger's daily file can be created in it.
		new File("logs").mkdirs();
	}

	@ParameterizedTest
	@ValueSource(strings = { "unnamed.CustomConnector", "unnamed.LoggingSessionCustomizer" })
	void customizerLogsByCategoryTracesEventsImportsAndWrapsConnections(String customizer) throws Exception {
		// The log is shared and only grows, so its length now marks where this test's lines begin
		// for logSince.
		long start = LOG.length();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("eclipselink.session.customizer", customizer);
		// The session name and the in-memory H2 database are named after the customizer, so the
		// two runs share neither.
		properties.put("eclipselink.session-name", customizer);
		properties.put("javax.persistence.jdbc.url", "jdbc:h2:mem:" + customizer);
		EntityManagerFactory factory = Persistence.createEntityManagerFactory("example", properties);
		try {
			EntityManager manager = factory.createEntityManager();
			assertEquals(2, manager.createQuery("select n from Note n").getResultList().size());
			manager.getTransaction().begin();
			// unwrap is called inside a transaction, and the connection is expected to be the
			// customizer's wrapper, named like example#1.
			Connection connection = manager.unwrap(Connection.class);
			assertTrue(((ConnectionDiagnostics) connection).getConnectionName().matches("example#\\d+"));
			manager.getTransaction().rollback();
			String log = logSince(start);
			assertTrue(log.contains("[JPA] [connection] "), log);
			assertTrue(log.contains(" postLogin(org.eclipse.persistence.sessions.SessionEvent"), log);
			assertTrue(log.contains("[JPA] [profile] Importing SQL file /example/import.sql"), log);
		} finally {
			factory.close();
		}
	}

	@Test
	void profilerLogsEachSqlWithItsTimeUnderProfile() throws Exception {
		long start = LOG.length();
		ExampleHolder holder = new ExampleHolder();
		holder.open();
		holder.getEntityManager().createQuery("select n from Note n where n.id = 2").getResultList();
		holder.getEntityManager().createNativeQuery("select count(*) from NOTE").getSingleResult();
		holder.close();
		String log = logSince(start);
		// (?s) lets .* cross lines; the SQL must follow the level letter F, the JPA and profile
		// tags and the time in milliseconds, with bound values shown as ? and the line ending
		// right after the SQL.
		assertTrue(log.matches("(?s).*\\[F\\] [^\\n]* \\[JPA\\] \\[profile\\] \\[\\d+ms\\] SELECT ID, TITLE FROM NOTE WHERE \\(ID = \\?\\)\n.*"), log);
		assertTrue(log.matches("(?s).*\\[JPA\\] \\[profile\\] \\[\\d+ms\\] select count\\(\\*\\) from NOTE\n.*"), log);
	}

	@Test
	void cachesAreEvictedWhenAQueryFollowsMoreThanTheExpiryOfIdleTime() throws Exception {
		ExampleHolder holder = new ExampleHolder();
		holder.open();
		EntityManager manager = holder.getEntityManager();
		manager.find(Note.class, 1L);
		// find puts note 1 in the shared cache, which the later query should clear.
		assertTrue(manager.getEntityManagerFactory().getCache().contains(Note.class, 1L));
		// the unit's eclipselink.custom.cache.expiry is 500 ms
		Thread.sleep(600);
		// Measured after the sleep, so only the count query's log lines are searched.
		long start = LOG.length();
		manager.createQuery("select count(n) from Note n").getSingleResult();
		assertFalse(manager.getEntityManagerFactory().getCache().contains(Note.class, 1L));
		assertTrue(logSince(start).contains("[JPA] [cache] Evicted all session caches"));
		holder.close();
	}

	private static String logSince(long start) throws Exception {
		byte[] bytes = Files.readAllBytes(LOG.toPath());
		// Decodes only the bytes appended since start.
		return new String(bytes, (int) start, bytes.length - (int) start, StandardCharsets.UTF_8);
	}
}
