/*
 * Pairs each version-check failure with the message shown to the user and the process exit code
 * (-7 for an outdated client, -9 for a client too old for the requested SAF-T version); the fields
 * never change after construction.
 */
package pt.at.factemicli.cmdProcessor;

public enum VersionCheckError {
	VERSION_NUMBER_INFERIOR_TO_BLOCKER_VERSION("O cliente de linha de comandos que está a utilizar não se encontra atualizado. Por favor aceda ao portal e-fatura e obtenha a nova versão ", -7),

	SAFT_VERSION_NUMBER_INFERIOR_TO_BLOCKER_VERSION("Para poder entregar o SAF-T na versão que indicou necessita de atualizar o cliente de linha de comandos. Para isso, por favor, aceda ao portal e-fatura e obtenha a nova versão ", -9);
	private String	message;
	/**
	 * Negative so that callers exiting with it can be told apart from a normal zero exit.
	 */
	private int		exitCode;

	private VersionCheckError(String message, int exitCode) {
		this.message = message;
		this.exitCode = exitCode;
	}

	public final String getMessage() {
		return this.message;
	}

	public final int getExitCode() {
		return this.exitCode;
	}
}
