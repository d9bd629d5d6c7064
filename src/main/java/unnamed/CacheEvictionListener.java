/*
 * Before each query, measures the time since the previous one and clears every session cache
 * through EntityManagerProvider when the gap exceeds a configured timeout; a null timeout turns the
 * check off.
 */
package unnamed;

import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;
import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventAdapter;

/**
 * <p>
 * Detects inactivity and evict all session caches when inactive.
 * </p>
 */
public final class CacheEvictionListener extends SessionEventAdapter {
	private Long timeoutMillis;
	private long lastAccessMillis;
	
	public CacheEvictionListener(Long timeoutMillis){
		this.timeoutMillis = timeoutMillis;
		// -1 marks that no call has been seen yet, so the first call only records the time.
		this.lastAccessMillis = -1;
	}

	public void preExecuteQuery(SessionEvent e){
		if(this.timeoutMillis == null) return;
		long now = System.currentTimeMillis();
		if(lastAccessMillis != -1){
			// Strictly greater: with a timeout of 60000, a last access of 1000 and now 62000, the
			// gap of 61000 evicts; a gap of exactly 60000 does not.
			if(now - lastAccessMillis > timeoutMillis)  {
				EntityManagerProvider.evictAllCaches();
				e.getSession().getSessionLog().log(new SessionLogEntry(SessionLog.INFO, "cache", null, "Evicted all session caches", null, null, false)); 
			}
		}
		// Updated on every enabled call, so the timeout counts idle time since the last call, not
		// since the last eviction.
		lastAccessMillis = now;
	}
	 
}
