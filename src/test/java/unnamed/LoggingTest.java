/*
 * Tests the level rule that CategorizedSessionLog applies through each category's AppLogger, and
 * the daily log file that DailyFileLogAppender writes with bracket-formatted lines, and
 * CompositeLogger handing each event to its children.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

	@Test
	void anEntryPassesUpToItsCategoryLevelAndNeverWhenOff() {
		List<String> seen = new ArrayList<String>();
		AppLogger defaultLogger = AppLogger.getDefault();
		// The default logger's appenders are swapped for a collector and restored in finally, so
		// its real output is back in place even when an assertion fails.
		LogAppender[] saved = defaultLogger.appenders;
		// the category loggers are copies of the default one, made in the constructor below
		defaultLogger.appenders = new LogAppender[] { collector(seen) };
		try {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("eclipselink.logging.level", "WARNING");
			properties.put("eclipselink.logging.level.query", "FINE");
			properties.put("eclipselink.logging.level.cache", "ALL");
			CategorizedSessionLog log = new CategorizedSessionLog(properties);
			log(log, SessionLog.WARNING, null, "default warning");
			log(log, SessionLog.INFO, null, "default info");
			log(log, SessionLog.FINE, "query", "query fine");
			log(log, SessionLog.FINER, "query", "query finer");
			log(log, SessionLog.FINEST, "cache", "cache finest");
			log(log, SessionLog.OFF, "cache", "cache off");
			// a category with no logger of its own takes the default one
			log(log, SessionLog.WARNING, "moxy", "moxy warning");
			log(log, SessionLog.INFO, "moxy", "moxy info");
			// The expected list keeps the order of the calls; moxy INFO is dropped because moxy
			// falls back to the default WARNING level.
			assertEquals(Arrays.asList("WARNING default warning", "FINE query fine", "FINEST cache finest", "WARNING moxy warning"), seen);
		} finally {
			defaultLogger.appenders = saved;
		}
	}

	@Test
	void compositeLoggerHandsEachEventToEveryChildAtTheChildsLevel() {
		List<String> warnings = new ArrayList<String>();
		List<String> all = new ArrayList<String>();
		CompositeLogger logger = new CompositeLogger();
		logger.addLogger(new AppLogger("warnings", LogLevel.WARNING, collector(warnings)));
		logger.addLogger(new AppLogger("all", LogLevel.ALL, collector(all)));
		// Each child keeps its own level: FINE reaches only the ALL child, error arrives as SEVERE
		// at both, and logObject is expected at INFO, below the WARNING child's level.
		logger.log(LogLevel.FINE, "fine");
		logger.error("broken");
		logger.logObject("object");
		assertEquals(Arrays.asList("SEVERE broken"), warnings);
		assertEquals(Arrays.asList("FINE fine", "SEVERE broken", "INFO object"), all);
	}

	/**
	 * Records each event as its level and message joined by a space, ignoring context, time, stack
	 * and throwable; MailLogAppenderTest uses it too.
	 */
	static LogAppender collector(final List<String> seen) {
		return new LogAppender("test", BracketLogFormatter.getDefault(), true) {
			public void append(LogLevel level, LogContext context, long time, Stack stack, Object message, Throwable throwable) {
				seen.add(level + " " + message);
			}
		};
	}

	private static void log(CategorizedSessionLog log, int level, String category, String message) {
		// No session, parameters or throwable are given; the final false tells EclipseLink not to
		// translate the message.
		log.log(new SessionLogEntry(level, category, null, message, null, null, false));
	}

	@Test
	void dailyFileAppenderWritesBracketLinesToPrefixDashDateDotLog(@TempDir File dir) throws Exception {
		// The appender gets the prefix dir/app, and its file is expected as app-<date>.log in dir,
		// with the date from LogContext.getDateString.
		AppLogger logger = new AppLogger("test", LogLevel.INFO, new DailyFileLogAppender(new File(dir, "app").getPath()));
		logger.addContext("ctx");
		// The 12 is expected right-aligned in a four-wide bracket, [  12]; the next line, with no
		// time, gets eight spaces instead, the width of " [  12] ", so the context columns line
		// up.
		logger.log(LogLevel.WARNING, 12L, "slow", null);
		logger.log("hello");
		// DEBUG is below the logger's INFO level, which is why the file holds two lines, not
		// three.
		logger.debug("not at INFO");
		File file = new File(dir, "app-" + new LogContext().getDateString() + ".log");
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		assertEquals(2, lines.size());
		String date = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]";
		assertTrue(lines.get(0).matches("\\[W\\] " + date + " \\[  12\\] \\[ctx\\] slow"), lines.get(0));
		assertTrue(lines.get(1).matches("\\[I\\] " + date + " {8}\\[ctx\\] hello"), lines.get(1));
	}
}
