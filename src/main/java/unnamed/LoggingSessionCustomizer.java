/*
 * Sets up an EclipseLink session at customization time. It installs a CategorizedSessionLog built
 * from the logging properties only, and registers listeners for session event tracing, SQL import
 * and cache eviction. It wraps the login's connector in a CustomConnector configured from custom
 * properties, and sets profiling on a SessionProfilerImpl when the session uses one. Every setting
 * is read from session.getProperties as a String and parsed with the wrapper valueOf methods.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.sessions.Session;

/**
 * Creates a "customized" session log for logging SQL and query runtimes
 *
 */
public final class LoggingSessionCustomizer implements SessionCustomizer {

  /**
   * Customize the given EclipseLink session with the following:
   * <p/>
   * <ol>
   * <li>A session log implementation to control logging in each category.</li>
   * </ol>
   *
   * @param session The EclipseLink session to customize.
   */
  @Override
  public final void customize(Session session) {

    // Only the logging keys are passed on; filterLoggingProperties always returns a map, possibly
    // empty, which the CategorizedSessionLog constructor needs to be non-null.
    Map logProps = filterLoggingProperties(session);

    // Replaces the session's log, so the profile entries SessionProfilerImpl sends through
    // session.getSessionLog reach CategorizedSessionLog.
    session.setSessionLog(new CategorizedSessionLog(logProps));

    /**
     * Add session event listeners to the session.
     */
    boolean trace = false;

    if (session.getProperties().containsKey("eclipselink.custom.trace.session-events")) {
      // Any value other than a case-insensitive true leaves tracing off.
      trace = Boolean.valueOf((String) session.getProperties().get("eclipselink.custom.trace.session-events"));

    }

    session.getEventManager().addListener(new SessionEventLogger(trace));

    // Add session import listener
    String import_file = null;

    if (session.getProperties().containsKey("eclipselink.custom.sql.import-file")) {
      import_file = ((String) session.getProperties().get("eclipselink.custom.sql.import-file"));
    }

    String import_file_enc = null;

    if (session.getProperties().containsKey("eclipselink.custom.sql.import-file.encoding")) {
      import_file_enc = ((String) session.getProperties().get("eclipselink.custom.sql.import-file.encoding"));
    }

    // The encoding constructor is used only when an encoding key exists; import_file is still null
    // when only the encoding is given.
    session.getEventManager().addListener(import_file_enc == null
            ? new SqlImportListener(import_file)
            : new SqlImportListener(import_file, import_file_enc));

    // Add cache eviction listener
    Long cache_timeout = null;

    if (session.getProperties().containsKey("eclipselink.custom.cache.expiry")) {
      // Long.valueOf throws NumberFormatException for a non-numeric value, which ends customize;
      // without the key the listener receives null.
      cache_timeout = Long.valueOf((String) session.getProperties().get("eclipselink.custom.cache.expiry"));

    }

    session.getEventManager().addListener(new CacheEvictionListener(cache_timeout));

    // Allow logging of SQL query calls and datasource-level properties
    CustomConnector conn = new CustomConnector(session.getLogin().getConnector());

    if (session.getProperties().containsKey("eclipselink.custom.sql.query.threshold")) {
      conn.setThreshold(Long.valueOf((String) session.getProperties().get("eclipselink.custom.sql.query.threshold")));
    }

    if (session.getProperties().containsKey("eclipselink.custom.sql.query.debug")) {
      conn.setDebug(Boolean.valueOf((String) session.getProperties().get("eclipselink.custom.sql.query.debug")));
    }

    if (session.getProperties().containsKey("eclipselink.custom.sql.query.timeout")) {
      // Integer.valueOf, like Long.valueOf above, throws NumberFormatException on a malformed
      // number.
      conn.setTimeout(Integer.valueOf((String) session.getProperties().get("eclipselink.custom.sql.query.timeout")));
    }

    if (session.getProperties().containsKey("eclipselink.custom.sql.query.do-timeout")) {
      conn.setDoTimeout(Boolean.valueOf((String) session.getProperties().get("eclipselink.custom.sql.query.do-timeout")));
    }

    if (session.getProperties().containsKey("eclipselink.custom.connection.name")) {
      conn.setConnectionName((String) session.getProperties().get("eclipselink.custom.connection.name"));
    }

    if (session.getProperties().containsKey("eclipselink.custom.connection.auto-commit")) {
      conn.setAutoCommit(Boolean.valueOf((String) session.getProperties().get("eclipselink.custom.connection.auto-commit")));
    }

    if (session.getProperties().containsKey("eclipselink.custom.connection.optimize-rollback")) {
      conn.setOptimizeRollback(Boolean.valueOf((String) session.getProperties().get("eclipselink.custom.connection.optimize-rollback")));
    }

    session.getLogin().setConnector(conn);

    // Enable profiling on the SessionProfilerImpl object
    if (session.getProfiler() instanceof SessionProfilerImpl) {

      SessionProfilerImpl mp = (SessionProfilerImpl) session.getProfiler();

      if (session.getProperties().containsKey("eclipselink.custom.trace.profiler-events")) {
        mp.setProfilingEnabled(Boolean.valueOf((String) session.getProperties().get("eclipselink.custom.trace.profiler-events")));
      }

    }
  }

  /**
   * Collect only the properties of the session that are related to logging.
   */
  private static Map filterLoggingProperties(Session session) {

    // Copies the fixed logging keys, then one level key per EclipseLink category, e.g.
    // eclipselink.logging.level.sql; keys missing from the session are skipped, so the result may
    // be empty.
    Map map = new HashMap();

    final String[] propertyNames = {

            "eclipselink.logging.level",
            "eclipselink.logging.parameters",
            "eclipselink.logging.timestamp",
            "eclipselink.logging.thread",
            "eclipselink.logging.session",
            "eclipselink.logging.connection",
            "eclipselink.logging.exceptions",
            "eclipselink.logging.file",
            "eclipselink.logging.level.profile"

    };

    String prop;


    for (int i = 0; i < propertyNames.length; i++) {
      prop = propertyNames[i];

      if (session.getProperties().containsKey(prop)) {
        // The String cast throws ClassCastException if a property holds another type.
        map.put(prop, (String) session.getProperties().get(prop));
      }
    }

    for (int i = 0; i < SessionLog.loggerCatagories.length; i++) {
      prop = SessionLog.loggerCatagories[i];
      prop = "eclipselink.logging.level." + prop;

      if (session.getProperties().containsKey(prop)) {
        map.put(prop, (String) session.getProperties().get(prop));
      }
    }

    return map;
  }
}
