/*
 * An EclipseLink SessionProfiler that times each query execution and reports the time together
 * with the log entries queued for the executing thread. profileExecutionOfQuery runs the query
 * between timer start and stop. Its finally block calls reportTiming, which sends
 * ProfileEventStore's events through the session log under the profile category, with the time in
 * front of the last one and WARNING when the threshold is exceeded. occurred turns commit,
 * connect, disconnect and cache counters into profile entries. The private logger only traces
 * calls to this profiler; setProfilingEnabled switches it between FINEST and OFF.
 */
package unnamed;

import java.util.List;

import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;
import org.eclipse.persistence.queries.DatabaseQuery;
import org.eclipse.persistence.sessions.Record;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.SessionProfiler;

/**
 * EclipseLink profiler.
 */
public final class SessionProfilerImpl implements SessionProfiler {

    /**
     * Default threshold value in milliseconds after which a query is identified as 'too long'.
     */
    private static final long DEFAULT_THRESHOLD_MS = 10000L;

    /**
     * Traces this profiler's own calls at FINEST; only the constructor and setProfilingEnabled
     * change its level.
     */
    private final AppLogger logger = AppLogger.getDefault().copy();

    /**
     * Query timing threshold
     */
    private long thresholdMs;

    /**
     * initialize reads the threshold from it, so setSession must be called first; the private
     * record methods cast it to AbstractSession.
     */
    private transient Session session;

    /**
     * Default constructor.
     */
    public SessionProfilerImpl() {

        /**
         * Set the profiler logger to OFF by default, let the logging session
         * customizer enable us if it's appropriate.
         */
        logger.setLevel(LogLevel.OFF);
    }

    /**
     * Execute the query and log its timing together with the pending profile events.
     *
     * @param query   the executed query
     * @param row     the database row
     * @param session the session executing the query
     */
    @Override
    public final Object profileExecutionOfQuery(DatabaseQuery query, Record row, AbstractSession session) {

        // The check avoids building the trace string while tracing is off.
        if (logger.isFinestEnabled()) {
            logger.finest("START profileExecutionOfQuery(" + query + ", " + row + ", " + session + ")");
        }

        ElapsedTimer timer = new ElapsedTimer();

        try {
            timer.start();

            // The row must be an AbstractRecord, or the cast throws ClassCastException.
            return session.internalExecuteQuery(query, (AbstractRecord) row);

        } finally {
            // In finally so that events queued during a failed query are still logged and the
            // thread's list is cleared before the exception propagates.
            timer.stop();

            // With the default threshold of 10000, an elapsed time of 12000 is reported as too
            // long.
            reportTiming(timer.getElapsed(), session);

            if (logger.isFinestEnabled()) {
                logger.finest("END profileExecutionOfQuery(" + query + ", " + row + ", " + session + ")");
            }

        }

    }

    /**
     * Sets the session the profiler is based on
     *
     * @param session a session
     */
    @Override
    public final void setSession(Session session) {

        this.session = session;

        if (logger.isFinestEnabled()) {
            logger.finest("setSession(" + session + ")");
        }
    }

    @Override
    public final void endOperationProfile(String descriptor) {

        if (logger.isFinestEnabled()) {
            logger.finest("endOperationProfile(" + descriptor + ")");
        }
    }

    @Override
    public final void endOperationProfile(String descriptor, DatabaseQuery query, int weight) {

        if (logger.isFinestEnabled()) {

            logger.finest("endOperationProfile(" + descriptor
                    + ", " + query
                    + ", " + weight
                    + ")");
        }

    }

    @Override
    public final void startOperationProfile(String descriptor) {

        if (logger.isFinestEnabled()) {
            logger.finest("startOperationProfile(" + descriptor + ")");
        }
    }

    @Override
    public final void startOperationProfile(String descriptor, DatabaseQuery query, int weight) {
        if (logger.isFinestEnabled()) {

            logger.finest("startOperationProfile("
                    + descriptor + ", "
                    + query + ", "
                    + weight + ")");
        }

    }

    @Override
    public final void update(String entityName, Object value) {

        if (logger.isFinestEnabled()) {

            logger.finest("update("
                    + entityName + ", "
                    + value + ")");
        }

    }

    /**
     * Same mapping as occurred with a session, but it uses the session stored by setSession.
     */
    private void recordOccurrence(String eventName) {

        AbstractSession session = (AbstractSession) this.session;

        String eventType = null;

        if (eventName.equals("Counter:UnitOfWorkCommits")) {

            eventType = "commit transaction";

        } else if (eventName.equals("Counter:ConnectCalls")) {

            eventType = "connect";

        } else if (eventName.equals("Counter:DisconnectCalls")) {

            eventType = "disconnect";

        }

        if (eventType != null) {

            /**
             * Setup log with appropriate context values
             */
            SessionLogEntry entry = new SessionLogEntry(SessionLog.FINE, "profile", session, eventType, null, session.getAccessor(), false);

            session.getSessionLog().log(entry);
        }

        if (logger.isFinestEnabled()) {
            logger.finest("occurred("
                    + eventName + ")");
        }
    }

    /**
     * Same mapping as occurred with a query, but it uses the session stored by setSession.
     */
    private void recordQueryOccurrence(String eventName, DatabaseQuery query) {
        AbstractSession session = (AbstractSession) this.session;

        String eventType = null;

        if (eventName.equals("Counter:CacheHits")) {

            eventType = "cache hit";

        } else if (eventName.equals("Counter:CacheMisses")) {

            eventType = "cache miss";

        }

        if (eventType != null) {

            SessionLogEntry entry = new SessionLogEntry(SessionLog.FINER, "profile", session, eventType, null, session.getAccessor(), false);

            session.getSessionLog().log(entry);
        }

        if (logger.isFinestEnabled()) {
            logger.finest("occurred("
                    + eventName + ", "
                    + query + ")");
        }

    }

    @Override
    public final void occurred(String name, AbstractSession session) {

        String eventType = null;

        // Only these three counter names are logged, at FINE; any other name is only traced.
        if (name.equals("Counter:UnitOfWorkCommits")) {

            eventType = "commit transaction";

        } else if (name.equals("Counter:ConnectCalls")) {

            eventType = "connect";

        } else if (name.equals("Counter:DisconnectCalls")) {

            eventType = "disconnect";

        }

        if (eventType != null) {

            /**
             * Setup log with appropriate context values
             */
            SessionLogEntry entry = new SessionLogEntry(SessionLog.FINE, "profile", session, eventType, null, session.getAccessor(), false);

            session.getSessionLog().log(entry);
        }

        if (logger.isFinestEnabled()) {
            logger.finest("occurred(" + name + ")");
        }
    }

    @Override
    public final void occurred(String name, DatabaseQuery query, AbstractSession session) {

        String eventType = null;

        // Cache hits and misses are logged at FINER rather than FINE.
        if (name.equals("Counter:CacheHits")) {
            eventType = "cache hit";
        } else if (name.equals("Counter:CacheMisses")) {
            eventType = "cache miss";
        }

        if (eventType != null) {

            SessionLogEntry entry = new SessionLogEntry(SessionLog.FINER, "profile", session, eventType, null, session.getAccessor(), false);

            session.getSessionLog().log(entry);
        }

        if (logger.isFinestEnabled()) {
            logger.finest("occurred("
                    + name + ", "
                    + query + ")");
        }
    }

    @Override
    public final void setProfileWeight(int profileWeight) {

        if (logger.isFinestEnabled()) {
            logger.finest("setProfileWeight(" + profileWeight + ")");
        }
    }

    @Override
    public final int getProfileWeight() {

        logger.finest("getProfileWeight()");

        // Always Integer.MAX_VALUE, whatever setProfileWeight was given, since setProfileWeight
        // stores nothing.
        return Integer.MAX_VALUE;
    }

    @Override
    public final void initialize() {

        String property;

        // A missing or non-numeric value gives 10000 ms, and "2500" gives 2500 ms; zero or a
        // negative value is kept and turns off the too-long check in reportTiming.
        if ((property = (String) session.getProperty("eclipselink.custom.sql.query.threshold")) != null) {
            try {
                thresholdMs = Long.valueOf(property);
            } catch (NumberFormatException ex) {
                thresholdMs = DEFAULT_THRESHOLD_MS;
            }
        } else {
            thresholdMs = DEFAULT_THRESHOLD_MS;
        }

        logger.finest("initialize()");
    }

    /**
     * Adjust whether profiling is enabled.
     *
     * @param enabled Whether profiling is enabled
     */
    public final void setProfilingEnabled(boolean enabled) {

        // Set the log level based on whether profiling is enabled
        logger.setLevel(enabled ? LogLevel.FINEST : LogLevel.OFF);
    }

    private void reportTiming(long elapsed, AbstractSession session) {

        // Strictly greater: with thresholdMs at 10000, an elapsed time of 10000 is normal and
        // 10001 is too long.
        boolean exceeds = thresholdMs > 0
                && elapsed > thresholdMs;

        String timingMessage = "[" + elapsed + "ms]";
        // Normal timings go out at FINE and slow ones at WARNING; e.g. 12000 ms against 10000
        // gives "[too long] [12000ms]" at WARNING.
        int logLevel = SessionLog.FINE;

        if (exceeds) {

            timingMessage = "[too long] " + timingMessage;

            logLevel = SessionLog.WARNING;

        }

        // These are this thread's sql entries queued by CategorizedSessionLog since the last
        // report.
        List events = ProfileEventStore.getEvents();

        if (!events.isEmpty()) {

            // Every event is logged at the timing level, not at the level it was queued with, and
            // only the event equal to last gets the timing prefix.
            CustomConfigError last = (CustomConfigError) events.get(events.size() - 1);
            SessionLogEntry entry;
            CustomConfigError event;

            /**
             * The timing is prefixed to the message of the last event.
             */
            for (Object event1 : events) {
                event = (CustomConfigError) event1;

                if (event.equals(last)) {

                    // For example, 12 ms gives "[12ms] " followed by the event's message.
                    entry = new SessionLogEntry(logLevel, "profile", session, timingMessage + " " + event.getMessage(), null, session.getAccessor(), false);

                } else {

                    entry = new SessionLogEntry(logLevel, "profile", session, event.getMessage(), null, session.getAccessor(), false);
                }

                entry.setException(event.getCause());

                // Logged under profile rather than sql, so CategorizedSessionLog does not queue
                // these entries again.
                session.getSessionLog().log(entry);

            }
        }

        // Cleared even when no events were queued; with no events the timing itself is never
        // logged.
        ProfileEventStore.clearEvents();
    }
}
