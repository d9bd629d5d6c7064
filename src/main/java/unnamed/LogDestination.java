/*
 * The addresses that log mails go to.
 */
package unnamed;

public final class LogDestination{

	public LogDestination(String[] recipients){
		this.recipients = recipients;
	}

	public String[] getRecipients(){
		return recipients;
	}

	private final String[] recipients;
}
