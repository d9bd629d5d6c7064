/*
 * Asks the portal which years can't be received now: it answers anosIndisponiveis=Y1;Y2, and
 * getUnavailableYears returns the text after '=' (maybe empty), or null when there is no such answer.
 */
package pt.at.factemicli.cmdProcessor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import unnamed.CliListener;

/**
 * Each call makes one HTTP request and keeps no state between calls, apart from the HTTPS default
 * set below.
 */
public class AvailabilityChecker {
	private static final String ANSWER_PREFIX = "anosIndisponiveis=";

	private final CliListener logger;
	private final String serverUrl;

	public AvailabilityChecker(CliListener logger, String baseUrl) {
		this.logger = logger;
		this.serverUrl = baseUrl + "/anosIndisponiveis.action";
	}

	/**
	 * Sends an empty POST to the fixed action URL and reads only the first line of the answer. Any
	 * other outcome gives null: a status other than 200, a first line without the prefix, or an
	 * exception. The answer "anosIndisponiveis= 2015;2016 " returns "2015;2016", and the prefix
	 * alone returns "".
	 */
	public String getUnavailableYears() {
		try {
			logger.log("Connecting to server on " + serverUrl);
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
			// Both values are in milliseconds: 30 s to connect and 120 s for each read.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(120000);
			conn.setDoOutput(true);
			if (serverUrl.startsWith("https")) {
				SSLContext sc = SSLContext.getInstance("TLS");
				// Null arguments give the TLS context the default key managers, trust managers and
				// random source. The line below then makes its factory the JVM-wide default for
				// HTTPS connections.
				sc.init(null, null, null);
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			}
			conn.setRequestMethod("POST");
			// Closing the empty output stream completes the POST with no body, before the status
			// is read.
			conn.getOutputStream().close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// ISO-8859-1 maps every byte to one char, so reading the line cannot fail on decoding.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
			try {
				String answer = reader.readLine();
				return answer != null && answer.startsWith(ANSWER_PREFIX) ? answer.substring(ANSWER_PREFIX.length()).trim() : null;
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			logger.log("Falhou a consulta dos anos indispon\u00edveis:" + e);
			return null;
		}
	}
}
