/*
 * Serves two roles: as a SessionCustomizer it configures an EclipseLink session from its
 * eclipselink.custom.* and eclipselink.logging.* properties, and as a connector wrapper it holds
 * per-connection settings. customize installs a CategorizedSessionLog and registers the event,
 * import and cache listeners. It then replaces the login's connector with a new CustomConnector
 * that wraps the original and carries the parsed settings. connect asks the wrapped
 * connector for a connection and returns it inside a ConnectionDiagnostics that carries those
 * settings.
 */
package unnamed;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.sessions.Connector;
import org.eclipse.persistence.sessions.Session;

public class CustomConnector implements SessionCustomizer, Connector {
	private static final long serialVersionUID = -1115564958067828624L;
	private Connector delegate;
	private boolean debug;
	private String connectionName;
	private long threshold;
	private boolean autoCommit;
	private int timeout;
	private boolean doTimeout;
	private boolean optimizeRollback;
	
	/**
	 * Creates an instance of a customized connector given a delegate to provide the connection supplier.
	 * @param delegate the wrapped connector
	 */
	public CustomConnector(Connector delegate){
		// These defaults apply to a wrapping instance, and customize overrides each one only when
		// its property is present.
		this.delegate = delegate;
		this.debug = false;
		this.connectionName = "";
		this.threshold = 500;
		this.autoCommit = false;
		this.timeout = 0;
		this.doTimeout = true;
		this.optimizeRollback = false;
	}
	
	public final Object clone(){ 
		// Returns the delegate's clone rather than a copy of this wrapper, so the result carries
		// none of these settings; a null delegate, as after the no-argument constructor, throws
		// NullPointerException.
		if(this.delegate == null) throw new NullPointerException( "connector cannot be null"); 
		return this.delegate.clone(); 
	}  
	
	public Connection connect(Properties properties, Session session){
		if(this.delegate == null) throw new NullPointerException("connector cannot be null");
		// The null test sits inside the try, but only SQLException is caught, so a null connection
		// surfaces as NullPointerException, while a SQLException from building the diagnostics
		// becomes an IllegalStateException.
		Connection conn = this.delegate.connect(properties, session);
		try{
			if(conn == null) throw new NullPointerException( "connector returned a null connection");
			ConnectionDiagnostics diagnostics = new ConnectionDiagnostics(this, conn);
			// Joins the configured name and the absolute id: name orders with id -7 gives
			// orders#7, and the default empty name gives just #7.
			diagnostics.setConnectionName(this.connectionName+"#"+Math.abs(IdGenerator.nextId()));
			diagnostics.setDebug(this.debug);
			diagnostics.setAutoCommit(this.autoCommit);
			diagnostics.setThreshold(this.threshold);
			diagnostics.setTimeout(this.timeout);
			diagnostics.setDoTimeout(this.doTimeout);
			diagnostics.setOptimizeRollback(this.optimizeRollback);
			return diagnostics;
		}catch(SQLException e){
			throw new IllegalStateException(e);
		}
	}
	public String getConnectionDetails(){
		return this.delegate.getConnectionDetails();
	}
	public void toString(PrintWriter writer){
		this.delegate.toString(writer);	
	}
	public final void setDebug(boolean debug){ this.debug = debug;}
	public final void setConnectionName(String connectionName) { this.connectionName = connectionName; }
	public final void setThreshold(long threshold){ this.threshold = threshold; }
	public final void setAutoCommit(boolean autoCommit){ this.autoCommit = autoCommit; }
	public final void setTimeout(int timeout){ this.timeout = timeout; }
	public final void setDoTimeout(boolean doTimeout){ this.doTimeout = doTimeout; }
	public final void setOptimizeRollback(boolean optimizeRollback){ this.optimizeRollback = optimizeRollback; }
	
	/**
	 * Leaves delegate null and the fields at Java defaults (threshold 0, name null, doTimeout
	 * false); customize reads none of these fields.
	 */
	public CustomConnector(){}

	public void customize(Session session) {
    	// Installed first, so later log calls made through this session go to the categorized log.
    	session.setSessionLog(new CategorizedSessionLog(createLoggingProperties(session)));
    	
    	boolean traceSessionEvents = false;
    	if (session.getProperties().containsKey("eclipselink.custom.trace.session-events")) {
    		// Boolean.valueOf gives true only for the text true in any letter case; any other
    		// value, including a misspelling, turns the option off. The same rule applies to every
    		// boolean property below.
    		traceSessionEvents = Boolean.valueOf((String)session.getProperties().get("eclipselink.custom.trace.session-events"));
		}
		session.getEventManager().addListener(new SessionEventLogger(traceSessionEvents));		

		String importFile = null;
    	if (session.getProperties().containsKey("eclipselink.custom.sql.import-file")) {
    		importFile = (String)session.getProperties().get("eclipselink.custom.sql.import-file");
		}
		String importFileEncoding = null;
    	if (session.getProperties().containsKey("eclipselink.custom.sql.import-file.encoding")) {
    		importFileEncoding = (String)session.getProperties().get("eclipselink.custom.sql.import-file.encoding");
		}
		// The import listener is registered even without an import-file property; with a null path
		// its import returns at once.
		session.getEventManager().addListener(importFileEncoding == null ? new SqlImportListener(importFile) : new SqlImportListener(importFile, importFileEncoding));
		
		Long expiry = null;
    	if(session.getProperties().containsKey("eclipselink.custom.cache.expiry")){
    		// A non-numeric expiry makes Long.valueOf throw NumberFormatException out of
    		// customize; without the property the listener gets null and never evicts.
    		expiry = Long.valueOf((String)session.getProperties().get("eclipselink.custom.cache.expiry"));
		}
		session.getEventManager().addListener(new CacheEvictionListener(expiry)); 
		
		// wraps the session's connector so its connections get the settings below
		CustomConnector connectorWrapper = new CustomConnector(session.getLogin().getConnector());
		// Each setting is applied only when its property is present; a non-numeric threshold or
		// timeout throws NumberFormatException, and a property value that is not a String throws
		// ClassCastException.
		if (session.getProperties().containsKey("eclipselink.custom.sql.query.threshold")) {
			long threshold = Long.valueOf((String)session.getProperties().get("eclipselink.custom.sql.query.threshold"));
			connectorWrapper.setThreshold(threshold);
		}
		if (session.getProperties().containsKey("eclipselink.custom.sql.query.debug")) {
			boolean debug = Boolean.valueOf((String)session.getProperties().get("eclipselink.custom.sql.query.debug"));
			connectorWrapper.setDebug(debug);
		}		
		if(session.getProperties().containsKey("eclipselink.custom.sql.query.timeout")) {
			int timeout = Integer.valueOf((String)session.getProperties().get("eclipselink.custom.sql.query.timeout"));
			connectorWrapper.setTimeout(timeout);
		}	
		if(session.getProperties().containsKey("eclipselink.custom.sql.query.do-timeout")) {
			boolean doTimeout = Boolean.valueOf((String)session.getProperties().get("eclipselink.custom.sql.query.do-timeout"));
			connectorWrapper.setDoTimeout(doTimeout);
		}		
		if(session.getProperties().containsKey("eclipselink.custom.connection.name")) {
			String connectionName = (String)session.getProperties().get("eclipselink.custom.connection.name");
			connectorWrapper.setConnectionName(connectionName);
		}
		if (session.getProperties().containsKey("eclipselink.custom.connection.auto-commit")) {
			boolean autoCommit = Boolean.valueOf((String)session.getProperties().get("eclipselink.custom.connection.auto-commit"));
			connectorWrapper.setAutoCommit(autoCommit);
		}	
		if (session.getProperties().containsKey("eclipselink.custom.connection.optimize-rollback")) {
			boolean optimizeRollback = Boolean.valueOf((String)session.getProperties().get("eclipselink.custom.connection.optimize-rollback"));
			connectorWrapper.setOptimizeRollback(optimizeRollback);
		}	
		// The login now holds the wrapper, which keeps the original connector as its delegate.
		session.getLogin().setConnector(connectorWrapper);
		
		// Profiler events are switched only when the profiler is a SessionProfilerImpl and the
		// property is set; otherwise the profiler is left unchanged.
		if(session.getProfiler() instanceof SessionProfilerImpl) {
			SessionProfilerImpl profiler = (SessionProfilerImpl)session.getProfiler();
			if (session.getProperties().containsKey("eclipselink.custom.trace.profiler-events")) {
				profiler.setProfilingEnabled(Boolean.valueOf((String)session.getProperties().get("eclipselink.custom.trace.profiler-events")));
			}  
		}
	}
	
	// Copies the eclipselink.logging.* properties of the session
	private static Map createLoggingProperties(Session session) {
		Map map = new HashMap();
		// The fixed keys are copied first, then eclipselink.logging.level. followed by each name
		// in SessionLog.loggerCatagories; keys the session lacks are left out of the map.
		String[] keys = {"eclipselink.logging.level", "eclipselink.logging.parameters", "eclipselink.logging.timestamp",
				"eclipselink.logging.thread", "eclipselink.logging.session", "eclipselink.logging.connection",
				"eclipselink.logging.exceptions", "eclipselink.logging.file", "eclipselink.logging.level.profile"};
		String key;
		for(int i = 0; i < keys.length; i++){
			key = keys[i];
			if(session.getProperties().containsKey(key)){
				map.put(key, (String)session.getProperties().get(key));
			}
		}
		for(int i = 0; i < SessionLog.loggerCatagories.length; i++){
			key = "eclipselink.logging.level."+SessionLog.loggerCatagories[i];
			if(session.getProperties().containsKey(key)){
				map.put(key, (String)session.getProperties().get(key));
			}
		}
		return map;
	}	
}
