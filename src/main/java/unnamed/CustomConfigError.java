/*
 * Carries one log level, message and optional cause, set through the constructors or setters
 * without validation. The static constants build the eclipselink.custom.* property names by
 * joining prefixes; for example, IMPORT_FILE_ENCODING_KEY becomes
 * eclipselink.custom.sql.import-file.encoding. These strings equal the literal keys that
 * CustomConnector.customize reads, but that method spells them out and does not use the constants.
 */
package unnamed;

/**
 * Holds a log level, a message and an optional cause.
 * Also lists the keys of the eclipselink.custom.* properties.
 */
public class CustomConfigError {
	private static final String CUSTOM_PREFIX = "eclipselink.custom.";
	private static final String SQL_PREFIX = "eclipselink.custom.sql.";
	private static final String SQL_QUERY_PREFIX = "eclipselink.custom.sql.query.";
	private static final String CACHE_PREFIX = "eclipselink.custom.cache.";	
	private static final String CONNECTION_PREFIX = "eclipselink.custom.connection.";
	private static final String TRACE_PREFIX = "eclipselink.custom.trace.";
	private static String PROFILE_MODE = "profile";

	/**
	 * The keys below are computed at class initialization from the prefixes above and, unlike the
	 * prefixes, are not final.
	 */
	private static String IMPORT_FILE_KEY = SQL_PREFIX+"import-file";
	private static String IMPORT_FILE_ENCODING_KEY = IMPORT_FILE_KEY+".encoding";
	/**
	 * For example, QUERY_THRESHOLD_KEY becomes eclipselink.custom.sql.query.threshold.
	 */
	private static String QUERY_THRESHOLD_KEY = SQL_QUERY_PREFIX+"threshold";
	private static String QUERY_DEBUG_KEY = SQL_QUERY_PREFIX+"debug";
	private static String QUERY_TIMEOUT_KEY = SQL_QUERY_PREFIX+"timeout";
	private static String QUERY_DO_TIMEOUT_KEY = SQL_QUERY_PREFIX+"do-timeout";
	private static String CONNECTION_NAME_KEY = CONNECTION_PREFIX+"name";
	private static String CONNECTION_AUTO_COMMIT_KEY = CONNECTION_PREFIX+"auto-commit";
	private static String CONNECTION_OPTIMIZE_ROLLBACK_KEY = CONNECTION_PREFIX+"optimize-rollback";
	private static String CACHE_EXPIRY_KEY = CACHE_PREFIX+"expiry";
	private static String TRACE_SESSION_EVENTS_KEY = TRACE_PREFIX+"session-events";
	private static String TRACE_PROFILER_EVENTS_KEY = TRACE_PREFIX+"profiler-events";
	
		
	/**
	 * The no-argument constructor leaves level at 0 and both message and cause null.
	 */
	private int level;
	private String message;
	private Throwable cause;

	public CustomConfigError(){
	}
	
	public CustomConfigError(int level, String message){
		this(level, message, null);
	}
	
	public CustomConfigError(int level, String message, Throwable cause){
		this.level = level;
		this.message = message;
		this.cause = cause;
	}
	
	public int getLevel() { return this.level;}
	public void setLevel(int level) { this.level = level; }	
	public String getMessage() { return this.message; }
	public void setMessage(String message) {this.message = message;}
	public Throwable getCause() { return this.cause;}
	public void setCause(Throwable cause) {this.cause = cause;}
}
