/*
 * What the command-line client tells its user: progress and answers on standard output, the log
 * on standard error. The listener that the program made is handed to the checkers as their logger.
 */
package unnamed;

import java.text.MessageFormat;
import java.util.Date;

public class CliListener {
	private static CliListener clientInfo;
	private String operation;

	public CliListener() {
		clientInfo = this;
	}

	public static CliListener getClientInfo() {
		return clientInfo;
	}

	public void setOperation(String description) {
		operation = description;
		print(MessageFormat.format("{0}: in\u00edcio em {1,date,yyyy-MM-dd HH:mm:ss}", description, new Date()));
	}

	public void finish() {
		print(MessageFormat.format("{0}: fim em {1,date,yyyy-MM-dd HH:mm:ss}", operation, new Date()));
	}

	public void print(Object message) {
		System.out.println(message);
	}

	public void log(String message) {
		System.err.println(message);
	}

	public void logError(String message, Throwable throwable) {
		System.err.println(message + throwable);
	}

	public void logException(Throwable throwable) {
		logError("", throwable);
	}
}
