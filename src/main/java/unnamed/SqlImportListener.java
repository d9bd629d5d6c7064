/*
 * After login, reads a classpath resource line by line and runs each line as SQL through the event's session,
 * skipping blank lines and lines starting with // or #. Lines beginning with select only test for
 * rows, and once one returns rows the loop ends. Messages and failures, including a missing
 * resource, go to the session log under the sql category.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;
import org.eclipse.persistence.queries.SQLCall;
import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventAdapter;

/**
 * <p>
 * Executes the SQL statements of a resource file, one per line.
 * A select statement that returns rows stops the import.
 * </p>
 */
public final class SqlImportListener extends SessionEventAdapter {
	private String resourcePath;
	private String encoding;
	
	public SqlImportListener(String resourcePath, String encoding){
		this.resourcePath = resourcePath;
		this.encoding = encoding;
	}

	public SqlImportListener(String resourcePath){
		this(resourcePath, null);
	}

	public void postLogin(SessionEvent e){
		if(this.resourcePath == null) return;
		BufferedReader rd = null;
		InputStream in = null;
		try{
			// Class.getResourceAsStream resolves a path without a leading slash relative to this
			// class's package.
			in = this.getClass().getResourceAsStream(this.resourcePath);
			if(in == null) {
				logError(e, "Cant find resource "+this.resourcePath, null);
				return;
			}
			// A null encoding uses the platform default charset; an unknown encoding name raises
			// UnsupportedEncodingException, an IOException, which the catch below logs.
			rd = new BufferedReader(this.encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, this.encoding));
			boolean hasContent = false;
			boolean printTitle = true;
			String sql;
			// readLine runs before hasContent is tested, so after a select finds rows one more
			// line is consumed but not executed, and the rest of the file is left unread.
			while((sql = rd.readLine())!=null && !hasContent){
				sql = sql.trim();
				if(sql.startsWith("//") || sql.startsWith("#")) continue;
				if(sql.isEmpty()) continue;
				// The test is case-insensitive and only looks at the prefix, so a line such as
				// SELECT 1 counts; the result rows are never logged or returned.
				if(sql.toLowerCase().startsWith("select")){	
					Vector result = e.getSession().executeSelectingCall(new SQLCall(sql));
					if(result != null && !result.isEmpty()) hasContent = true;
					continue;
				}else{
					// The title is logged once, before the first non-select statement, so a file
					// that holds only selects logs nothing.
					if(printTitle){
						logMessage(e, "Importing SQL file "+this.resourcePath);
						printTitle = false;
					}
					// Only IOException is caught, so a failing statement propagates out of this
					// method and stops the import after the statements that already ran.
					e.getSession().executeNonSelectingSQL(sql);
				}	
			}
		}catch(IOException err){
			logError(e, "Aborting SQL import", err);
		}finally{
			// rd is still null when the resource was not found or the reader could not be made
			try {if (rd != null) rd.close(); else if (in != null) in.close();}catch( Exception err) {logError(e, "Error closing buffer", err);}
		}
	}
	
	private void logMessage(SessionEvent e, String msg) {
		e.getSession().getSessionLog().log(createLogEntry(SessionLog.INFO, msg, null));
	}
	
	private void logError(SessionEvent e, String msg, Throwable err) {
		e.getSession().getSessionLog().log(createLogEntry(SessionLog.SEVERE, msg, err));		
	}
	
	private static SessionLogEntry createLogEntry(int level, String msg, Throwable err) {
		SessionLogEntry entry = new SessionLogEntry(level, "sql", null, msg, null, null, false); 
		entry.setException(err);
		return entry;
	}
}
