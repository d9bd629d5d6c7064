/*
 * An EclipseLink session log that sends each entry to its own AppLogger per category, each with
 * its own threshold level. The constructor reads the display flags from the properties, and then
 * configure fills the loggers map with a default logger, one logger per EclipseLink category,
 * three extra categories when the running EclipseLink version is listed, and a profile logger. log
 * checks the entry's level against its category's logger and adds context tags. It then writes the
 * entry, or for the sql category queues it in the thread's ProfileEventStore so that
 * SessionProfilerImpl can report it later with the query timing.
 */
package unnamed;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.persistence.Version;
import org.eclipse.persistence.logging.AbstractSessionLog;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;

/**
 * Diagnostic session log
 */
public final class CategorizedSessionLog extends AbstractSessionLog implements SessionLog {

    /**
     * EclipseLink versions for which configure adds the jpa, monitoring and ddl categories; any
     * other version string gets only the built-in category list.
     */
    private static final List SUPPORTED_VERSIONS = Arrays.asList(new String[]{"2.4.1", "2.4.2", "2.5.0"});

    /**
     * Named loggers for the various categories.
     */
    private final Map loggers = new HashMap();

    /**
     * Create a new CategorizedSessionLog for the given properties.
     *
     * @param properties The EclipseLink properties used to initialize the session for which this is a log.
     */
    public CategorizedSessionLog(Map properties) {

        // Each flag goes through Boolean.valueOf, so any value other than a case-insensitive true
        // switches the option off, and an absent key also means off; the String cast fails if the
        // property holds another type.
        if (properties.containsKey("eclipselink.logging.exceptions")) {
            setShouldLogExceptionStackTrace(Boolean.valueOf((String) properties.get("eclipselink.logging.exceptions")));
        } else {
            setShouldLogExceptionStackTrace(false);
        }

        if (properties.containsKey("eclipselink.logging.timestamp")) {
            setShouldPrintDate(Boolean.valueOf((String) properties.get("eclipselink.logging.timestamp")));
        } else {
            setShouldPrintDate(false);
        }

        if (properties.containsKey("eclipselink.logging.thread")) {
            setShouldPrintThread(Boolean.valueOf((String) properties.get("eclipselink.logging.thread")));
        } else {
            setShouldPrintThread(false);
        }

        if (properties.containsKey("eclipselink.logging.session")) {
            setShouldPrintSession(Boolean.valueOf((String) properties.get("eclipselink.logging.session")));
        } else {
            setShouldPrintSession(false);
        }

        if (properties.containsKey("eclipselink.logging.connection")) {
            setShouldPrintConnection(Boolean.valueOf((String) properties.get("eclipselink.logging.connection")));
        } else {
            setShouldPrintConnection(false);
        }

        if (properties.containsKey("eclipselink.logging.parameters")) {
            setShouldDisplayData(Boolean.valueOf((String) properties.get("eclipselink.logging.parameters")));
        } else {
            setShouldDisplayData(Boolean.FALSE);
        }

        // log never writes to a writer; every entry goes out through an AppLogger from the loggers
        // map.
        setWriter((Writer) null);

        // Must come after the flags above and before any call to log, since getLogger reads only
        // the map that configure fills.
        configure(properties);
    }

    /**
     * Log the given entry to one of the underlying loggers.
     *
     * @param entry The entry to log
     */
    @Override
    public void log(SessionLogEntry entry) {
        int level = entry.getLevel();

        String msg_cat = entry.getNameSpace();
        LogLevel entryLevel = toLevel(level);
        // getLogger falls back to the default logger for a category that configure did not
        // register; the entry passes when its mapped value is not above the logger's value and it
        // is not OFF.
        LogLevel logLevel  = getLogger(msg_cat).getLevel();
        boolean loggable = entryLevel.getValue() <= logLevel.getValue()
                && entryLevel != LogLevel.OFF;

        if (!loggable) {
            return;
        }

        // The tags below go onto the object returned by copy, not onto the logger kept in the map.
        AppLogger dg = getLogger(msg_cat).copy();

        /**
         * Add the thread's context tags
         */
        for (String s : (List<String>) ThreadStringList.getStrings()) {
            dg.addContext(s);
        }

        // Tags go on in a fixed order: the thread's tags, then JPA, then the category, then the
        // optional thread, session and connection labels.
        dg.addContext("JPA");

        if (msg_cat != null) {
            dg.addContext(msg_cat);
        }

        /**
         * Display the id of the entry's thread, if requested
         */
        if (shouldPrintThread() && entry.getThread() != null) {
            Thread thread = entry.getThread();
            // For example, a thread whose id is 42 is tagged Thread(42).
            String threadLabel = "Thread(" + thread.getId() + ")";
            dg.addContext(threadLabel);
        }

        if (shouldPrintSession() && entry.getSession() != null) {
            dg.addContext(getSessionString(entry.getSession()));
        }

        if (shouldPrintConnection() && entry.getConnection() != null) {
            dg.addContext(getConnectionString(entry.getConnection()));
        }

        // Only an entry that maps to SEVERE, carries an exception and has stack traces switched on
        // takes the exception branch; any other entry with an exception falls through to the
        // message branch.
        if (entry.hasException() && shouldLogExceptionStackTrace() && entryLevel == LogLevel.SEVERE) {

            // sql entries are not written here but queued on this thread's ProfileEventStore list;
            // SessionProfilerImpl.reportTiming logs them after the query under the profile
            // category, with the timing.
            if (isSqlProfiled(msg_cat)) {
                ProfileEventStore.addEvent(new CustomConfigError(level, formatMessage(entry), entry.getException()));
                return;
            }

            dg.log(entryLevel, formatMessage(entry), entry.getException());

        } else if (entry.hasMessage()) {

            // Same queueing without an exception; an entry that has neither the exception path nor
            // a message is dropped.
            if (isSqlProfiled(msg_cat)) {
                ProfileEventStore.addEvent(new CustomConfigError(level, formatMessage(entry)));
                return;
            }

            dg.log(entryLevel, formatMessage(entry));
        }
    }

    /**
     * Determine if the given category and level should be logged by an AppLogger.
     *
     * @param level       The level to check
     * @param msg_cat     The category to check
     * @return true if there is a logger for the given level and category, otherwise false
     */
    @Override
    public boolean shouldLog(int level, String msg_cat) {

        // Same level test as at the start of log.
        LogLevel entryLevel = toLevel(level);
        LogLevel logLevel  = getLogger(msg_cat).getLevel();
        return entryLevel.getValue() <= logLevel.getValue()
                && entryLevel != LogLevel.OFF;
    }

    private static String threadLabel(Thread thread) {
        return "Thread(" + thread.getId() + ")";
    }

    /**
     * Configure loggers for each supported logging category using the provided properties.
     *
     * @param properties    The EclipseLink properties used to initialize the session for which this is a log.
     */
    private void configure(Map properties) {

        // INFO applies when eclipselink.logging.level is absent; a value that is present is parsed
        // by translateStringToLoggingLevel and then mapped through toLevel.
        LogLevel defaultLevel = LogLevel.INFO;

        if (properties.containsKey("eclipselink.logging.level")) {
            defaultLevel = toLevel(translateStringToLoggingLevel((String) properties.get("eclipselink.logging.level")));
        }

        // Each category gets its own object from copy and its own setLevel call.
        AppLogger defaultLogger = AppLogger.getDefault().copy();
        defaultLogger.setLevel(defaultLevel);

        loggers.put("default", defaultLogger);

        // Calculate list of all categories
        List categories = new ArrayList(Arrays.asList(loggerCatagories));
        // Version.getVersion must match a listed string exactly; for example, 2.5.0 adds jpa,
        // monitoring and ddl, while an unlisted version leaves those namespaces without a logger.
        if (SUPPORTED_VERSIONS.contains(Version.getVersion())) {
            categories.add("jpa");
            categories.add("monitoring");
            categories.add("ddl");
        }

        LogLevel level;
        AppLogger logger;

        // Initialize a logger for each supported category
        for (Object categorie : categories) {
            String category = (String) categorie;

            // The level is reset for each category so one override never carries into the next;
            // e.g. with level FINE and eclipselink.logging.level.sql set to FINEST, sql gets
            // FINEST and every other category gets FINE.
            level = defaultLevel;

            if (properties.containsKey("eclipselink.logging.level." + category)) {
                level = toLevel(translateStringToLoggingLevel((String) properties.get("eclipselink.logging.level." + category)));
            }

            logger = AppLogger.getDefault().copy();

            logger.setLevel(level);

            loggers.put(category, logger);
        }

        // The profile logger uses the default level unless its own property is set
        level = defaultLevel;

        // Registering profile here is what makes isSqlProfiled return true for sql.
        if (properties.containsKey("eclipselink.logging.level.profile")) {
            level = toLevel(translateStringToLoggingLevel((String) properties.get("eclipselink.logging.level.profile")));
        }

        logger = AppLogger.getDefault().copy();

        logger.setLevel(level);
        loggers.put("profile", logger);
    }

    /**
     * Fetch the AppLogger for the given category.
     */
    private AppLogger getLogger(String category) {
        // A null category, or a name that configure did not put in the map, selects the default
        // logger.
        AppLogger logger = (AppLogger) loggers.get(category != null ? category : "default");
        return logger != null ? logger : (AppLogger) loggers.get("default");
    }

    /**
     * Translate an EclipseLink logging level to an AppLogger LogLevel object.
     */
    private static LogLevel toLevel(int level) {
        // The integers are SessionLog's constants, from ALL at 0 to OFF at 8; e.g.
        // SessionLog.WARNING, which is 6, becomes LogLevel.WARNING.
        switch (level) {
            case 0:
                return LogLevel.ALL;
            case 1:
                return LogLevel.FINEST;
            case 2:
                return LogLevel.FINER;
            case 3:
                return LogLevel.FINE;
            case 4:
                return LogLevel.CONFIG;
            case 5:
                return LogLevel.INFO;
            case 6:
                return LogLevel.WARNING;
            case 7:
                return LogLevel.SEVERE;
            case 8:
                return LogLevel.OFF;
        }

        // Unknown levels fall back to the default level
        return LogLevel.getDefault();
    }

    /**
     * Determine if timings for queries executed in the given category should be profiled and limited.
     */
    private boolean isSqlProfiled(String category) {

        // Only the sql namespace is queued, and only when a profile logger exists.
        if ("sql".equals(category) && loggers.containsKey("profile")) {

            return true;

        }

        return false;
    }
}
