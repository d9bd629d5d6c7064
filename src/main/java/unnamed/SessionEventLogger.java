/*
 * Turns EclipseLink session events into debug log lines. The constructor sets the logger's level
 * from one flag. Each SessionEventAdapter callback it overrides, all built the same way, checks that
 * the logger is enabled and then writes one debug line of the form eventName(event), where the
 * event text comes from SessionEvent.toString(). The callbacks keep no state besides the logger, so
 * their call order does not matter.
 */
package unnamed;

import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventAdapter;

/**
 * SessionEventAdapter gives empty callbacks for every session event, so behaviour here differs
 * from the adapter only where this class adds it.
 */
public final class SessionEventLogger extends SessionEventAdapter {

	/**
	 * Taken from the root logger's parent rather than from the root itself; the constructor and
	 * every callback act on this one instance.
	 */
	private final AppLogger logger = AppLogger.getRootLogger().getParent();

	public SessionEventLogger(boolean isDebugEnabled) {
		// The flag is the only input: true sets DEBUG and false sets INFO, applied to the field
		// logger before any callback can run.
		logger.setLevel(isDebugEnabled ? LogLevel.DEBUG : LogLevel.INFO);
	}

	public void missingDescriptor(SessionEvent event) {
		// The isEnabled guard skips the string concatenation, and with it the call to
		// event.toString(), when the logger reports itself disabled; every callback below repeats
		// this pattern.
		if (logger.isEnabled()) logger.debug("missingDescriptor(" + event + ")");
	}

	public void moreRowsDetected(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("moreRowsDetected(" + event + ")");
	}

	public void noRowsModified(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("noRowsModified(" + event + ")");
	}

	public void outputParametersDetected(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("outputParametersDetected(" + event + ")");
	}

	/**
	 * The session's identity appears only through event.toString(), because the message prefix is
	 * just the callback name.
	 */
	public void postAcquireClientSession(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postAcquireClientSession(" + event + ")");
	}

	public void postAcquireConnection(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postAcquireConnection(" + event + ")");
	}

	public void postAcquireExclusiveConnection(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postAcquireExclusiveConnection(" + event + ")");
	}

	public void postAcquireUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postAcquireUnitOfWork(" + event + ")");
	}

	/**
	 * The transaction callbacks form pre/post pairs for begin, commit and rollback. The prefix is
	 * the only thing that separates a preCommitTransaction line from a postCommitTransaction line
	 * for the same event.
	 */
	public void postBeginTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postBeginTransaction(" + event + ")");
	}

	public void preCalculateUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preCalculateUnitOfWorkChangeSet(" + event + ")");
	}

	public void postCalculateUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postCalculateUnitOfWorkChangeSet(" + event + ")");
	}

	public void postCommitTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postCommitTransaction(" + event + ")");
	}

	public void postCommitUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postCommitUnitOfWork(" + event + ")");
	}

	/**
	 * The distributed and plain merge variants log under different prefixes, but a case-sensitive
	 * search for MergeUnitOfWorkChangeSet matches both.
	 */
	public void postDistributedMergeUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postDistributedMergeUnitOfWorkChangeSet(" + event + ")");
	}

	public void postMergeUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postMergeUnitOfWorkChangeSet(" + event + ")");
	}

	public void postConnect(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postConnect(" + event + ")");
	}

	public void postExecuteQuery(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postExecuteQuery(" + event + ")");
	}

	public void postReleaseClientSession(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postReleaseClientSession(" + event + ")");
	}

	public void postReleaseUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postReleaseUnitOfWork(" + event + ")");
	}

	public void postResumeUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postResumeUnitOfWork(" + event + ")");
	}

	public void postRollbackTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postRollbackTransaction(" + event + ")");
	}

	public void preBeginTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preBeginTransaction(" + event + ")");
	}

	public void preCommitTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preCommitTransaction(" + event + ")");
	}

	public void preCommitUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preCommitUnitOfWork(" + event + ")");
	}

	public void preExecuteQuery(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preExecuteQuery(" + event + ")");
	}

	public void prepareUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("prepareUnitOfWork(" + event + ")");
	}

	public void preReleaseClientSession(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preReleaseClientSession(" + event + ")");
	}

	public void preReleaseConnection(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preReleaseConnection(" + event + ")");
	}

	public void preReleaseExclusiveConnection(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preReleaseExclusiveConnection(" + event + ")");
	}

	public void preReleaseUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preReleaseUnitOfWork(" + event + ")");
	}

	public void preDistributedMergeUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preDistributedMergeUnitOfWorkChangeSet(" + event + ")");
	}

	public void preMergeUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preMergeUnitOfWorkChangeSet(" + event + ")");
	}

	public void preRollbackTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preRollbackTransaction(" + event + ")");
	}

	/**
	 * Example: for a login event whose toString() is E, preLogin writes preLogin(E) and
	 * postLogin writes postLogin(E), both at debug level.
	 */
	public void preLogin(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preLogin(" + event + ")");
	}

	public void postLogin(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postLogin(" + event + ")");
	}
}
