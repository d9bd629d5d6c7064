/*
 * Turns EclipseLink session events into debug log lines. The constructor sets the logger's level
 * from one flag. Each private helper, all built the same way, checks that the logger is enabled
 * and then writes one debug line of the form eventName(event), where the event text comes from
 * SessionEvent.toString(). The helpers keep no state besides the logger, so their call order does
 * not matter.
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
	 * every helper act on this one instance.
	 */
	private final AppLogger logger = AppLogger.getRootLogger().getParent();

	public SessionEventLogger(boolean isDebugEnabled) {
		// The flag is the only input: true sets DEBUG and false sets INFO, applied to the field
		// logger before any helper can run.
		logger.setLevel(isDebugEnabled ? LogLevel.DEBUG : LogLevel.INFO);
	}

	private void logMissingDescriptor(SessionEvent event) {
		// The isEnabled guard skips the string concatenation, and with it the call to
		// event.toString(), when the logger reports itself disabled; every helper below repeats
		// this pattern.
		if (logger.isEnabled()) logger.debug("missingDescriptor(" + event + ")");
	}

	private void logMoreRowsDetected(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("moreRowsDetected(" + event + ")");
	}

	private void logNoRowsModified(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("noRowsModified(" + event + ")");
	}

	private void logOutputParametersDetected(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("outputParametersDetected(" + event + ")");
	}

	/**
	 * The session's identity appears only through event.toString(), because the message prefix is
	 * just the callback name.
	 */
	private void logPostAcquireClientSession(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postAcquireClientSession(" + event + ")");
	}

	private void logPostAcquireConnection(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postAcquireConnection(" + event + ")");
	}

	private void logPostAcquireExclusiveConnection(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postAcquireExclusiveConnection(" + event + ")");
	}

	private void logPostAcquireUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postAcquireUnitOfWork(" + event + ")");
	}

	/**
	 * The transaction helpers form pre/post pairs for begin, commit and rollback. The prefix is
	 * the only thing that separates a preCommitTransaction line from a postCommitTransaction line
	 * for the same event.
	 */
	private void logPostBeginTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postBeginTransaction(" + event + ")");
	}

	private void logPreCalculateUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preCalculateUnitOfWorkChangeSet(" + event + ")");
	}

	private void logPostCalculateUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postCalculateUnitOfWorkChangeSet(" + event + ")");
	}

	private void logPostCommitTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postCommitTransaction(" + event + ")");
	}

	private void logPostCommitUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postCommitUnitOfWork(" + event + ")");
	}

	/**
	 * The distributed and plain merge variants log under different prefixes, but a case-sensitive
	 * search for MergeUnitOfWorkChangeSet matches both.
	 */
	private void logPostDistributedMergeUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postDistributedMergeUnitOfWorkChangeSet(" + event + ")");
	}

	private void logPostMergeUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postMergeUnitOfWorkChangeSet(" + event + ")");
	}

	private void logPostConnect(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postConnect(" + event + ")");
	}

	private void logPostExecuteQuery(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postExecuteQuery(" + event + ")");
	}

	private void logPostReleaseClientSession(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postReleaseClientSession(" + event + ")");
	}

	private void logPostReleaseUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postReleaseUnitOfWork(" + event + ")");
	}

	private void logPostResumeUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postResumeUnitOfWork(" + event + ")");
	}

	private void logPostRollbackTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postRollbackTransaction(" + event + ")");
	}

	private void logPreBeginTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preBeginTransaction(" + event + ")");
	}

	private void logPreCommitTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preCommitTransaction(" + event + ")");
	}

	private void logPreCommitUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preCommitUnitOfWork(" + event + ")");
	}

	private void logPreExecuteQuery(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preExecuteQuery(" + event + ")");
	}

	private void logPrepareUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("prepareUnitOfWork(" + event + ")");
	}

	private void logPreReleaseClientSession(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preReleaseClientSession(" + event + ")");
	}

	private void logPreReleaseConnection(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preReleaseConnection(" + event + ")");
	}

	private void logPreReleaseExclusiveConnection(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preReleaseExclusiveConnection(" + event + ")");
	}

	private void logPreReleaseUnitOfWork(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preReleaseUnitOfWork(" + event + ")");
	}

	private void logPreDistributedMergeUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preDistributedMergeUnitOfWorkChangeSet(" + event + ")");
	}

	private void logPreMergeUnitOfWorkChangeSet(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preMergeUnitOfWorkChangeSet(" + event + ")");
	}

	private void logPreRollbackTransaction(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preRollbackTransaction(" + event + ")");
	}

	/**
	 * Example: for a login event whose toString() is E, logPreLogin writes preLogin(E) and
	 * logPostLogin writes postLogin(E), both at debug level.
	 */
	private void logPreLogin(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("preLogin(" + event + ")");
	}

	private void logPostLogin(SessionEvent event) {
		if (logger.isEnabled()) logger.debug("postLogin(" + event + ")");
	}
}
