/*
 * Where log mails are sent from: the SMTP host and port, and the sender's address.
 */
package unnamed;

public final class MailConfig{

	public MailConfig(String host, int port, String sender){
		this.host = host;
		this.port = port;
		this.sender = sender;
	}

	public String getHost(){
		return host;
	}

	public int getPort(){
		return port;
	}

	public String getSender(){
		return sender;
	}

	private final String host;
	private final int port;
	private final String sender;
}
