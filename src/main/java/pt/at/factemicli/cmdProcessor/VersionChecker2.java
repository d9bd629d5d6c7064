/*
 * Asks a server whether this command-line client may run. The constructor reads the client version
 * from a bundled properties file and builds the endpoint URL. checkVersion posts the client and
 * SAF-T versions, parses the reply and hands the numbers to checkVersions, which compares dotted
 * versions through isVersionAtLeast. Network errors, non-200 replies, unexpected bodies and
 * exceptions all end in true, so false comes only from a failed comparison. After false,
 * getFailureReason holds the matching VersionCheckError; the getters reflect the last reply
 * parsed.
 */
package pt.at.factemicli.cmdProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import unnamed.AppLogger;
import unnamed.PropertiesFile;
import unnamed.Constants;
import unnamed.StringUtil;

public final class VersionChecker2 {
	private static final int	  SEGMENT_COUNT			   = 3;
	private static final String	  VERSION_SEPARATOR		  = "\\.";
	private String				  VERSION_CHECK_PATH	   = "/versionCheckerNovo.action";
	private String				  VERSION_PROPERTY_KEY	 = "cmdClient.versionNumber";
	/**
	 * Loaded while the instance is built, before the constructor body runs, which is why the
	 * constructor can already read the version key from it.
	 */
	private PropertiesFile	   properties			  = PropertiesFile.load("factemicli.properties", this.getClass()
																	   .getClassLoader()
									   .getResourceAsStream("properties/factemicli.properties"));
	private AppLogger	 logger;
	/**
	 * The server-supplied values stay null until checkVersion parses a reply; minSaftVersion also
	 * stays null when the reply has only two fields.
	 */
	private String				  checkUrl, currentVersion, requiredVersion, serverSaftVersion, minSaftVersion, saftVersion;
	private VersionCheckError	   failureReason;

	public VersionChecker2(final AppLogger logger, final String baseURL, final String saftVersion) {
		this.logger = logger;
		// The path already starts with a slash, so baseURL is joined as given with nothing
		// inserted.
		this.checkUrl = baseURL + VERSION_CHECK_PATH;
		// Null when the key is missing; checkVersion then throws at URL encoding, and that
		// exception is caught and ends as a pass.
		this.currentVersion = this.properties.getProperty(VERSION_PROPERTY_KEY);
		this.saftVersion = saftVersion;
	}

	public final String getServerSaftVersion() {
		return this.serverSaftVersion;
	}

	public final String getCurrentVersion() {
		return this.currentVersion;
	}

	public final String getRequiredVersion() {
		return this.requiredVersion;
	}

	public final VersionCheckError getFailureReason() {
		return this.failureReason;
	}

	/**
	 * Returns false only when the reply is well formed and checkVersions rejects the client; every
	 * other path, including any exception, returns true.
	 */
	public final boolean checkVersion() {
		try {
			this.logger.log("Connecting to server on " + this.checkUrl);
			URL wsUrl = new URL(this.checkUrl);
			HttpURLConnection connection = (HttpURLConnection) wsUrl.openConnection();
			// Allows 30 s to connect and 120 s to read; a timeout raises an exception that the
			// catch below turns into a pass.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(120000);
			connection.setDoOutput(true);
			if (this.checkUrl.startsWith("https")) {
				// A TLS context initialised with nulls uses the default key managers, trust
				// managers and random source, and becomes the process-wide default
				// HttpsURLConnection factory.
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, null, null);
				SSLSocketFactory factory = ctx.getSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			}

			connection.setRequestMethod("POST");
			OutputStream os = connection.getOutputStream();
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(os));
			InputStream is = null;
			try {
				// The body reads &Version=<client>&versaoSaft=<saft>, each value URL-encoded as
				// ISO-8859-1.
				writer.print("&Version=");
				writer.print(URLEncoder.encode(this.currentVersion, "ISO-8859-1"));
				writer.print("&versaoSaft=");
				writer.print(URLEncoder.encode(this.saftVersion, "ISO-8859-1"));
				writer.flush();
				writer.close();
				int responseCode = connection.getResponseCode();
				// Any status other than 200 lets the client continue.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					return true;
				}
				is = connection.getInputStream();
				String response = readResponse(connection, is);
				// Expected body is versionChecker=<required>;<serverSaft> with an optional third
				// ;<minSaft> field.
				if (!response.startsWith("versionChecker")) {
					return true;
				}
				// Keeps the text after the first '=' up to any second '='; a reply with no '='
				// throws here and is caught below.
				String version = response.split("=")[1];
				if (!StringUtil.isEmpty(version, true)) {
					// For versionChecker=2.1;S;1.8 this gives requiredVersion 2.1,
					// serverSaftVersion S and minSaftVersion 1.8; a value with no ';' throws on
					// index 1 and ends as a pass.
					this.requiredVersion = version.split(";")[0];
					this.serverSaftVersion = version.split(";")[1];
					if (version.split(";").length > 2) {
						this.minSaftVersion = version.split(";")[2];
					}
					// A blank field on either side skips the comparison instead of rejecting the
					// client.
					if ((StringUtil.isEmpty(this.requiredVersion, true)) || (StringUtil.isEmpty(this.serverSaftVersion, true)) || (StringUtil.isEmpty(this.currentVersion, true))) {
						return true;
					}
					return checkVersions(this.currentVersion, this.requiredVersion, this.minSaftVersion);
				}
				return true;
			} finally {
				writer.close();
				if (is != null) {
					is.close();
				}
			}
		} catch (Exception ex) {
			this.logger.log("Falhou o version check:" + ex);
		}
		return true;
	}

	/**
	 * The client version is compared first with requiredVersion, then, if present, with
	 * minSaftVersion; the first failure sets failureReason and returns.
	 */
	protected final boolean checkVersions(String currentVersion, String requiredVersion, String minSaftVersion) {
		if (!isVersionAtLeast(currentVersion, requiredVersion)) {
			this.failureReason = VersionCheckError.VERSION_NUMBER_INFERIOR_TO_BLOCKER_VERSION;
			return false;
		}
		if ((minSaftVersion != null) && (!isVersionAtLeast(currentVersion, minSaftVersion))) {
			this.failureReason = VersionCheckError.SAFT_VERSION_NUMBER_INFERIOR_TO_BLOCKER_VERSION;
			return false;
		}
		return true;
	}

	/**
	 * Compares numeric segments left to right after dropping any '-suffix', padding the shorter
	 * version with zeros: 1.10.2-beta against 1.9 ties on 1, then 10 > 9 returns true; 2.0 against
	 * 2 ties throughout and returns true. A non-numeric segment throws NumberFormatException.
	 */
	private static boolean isVersionAtLeast(String version, String minimumVersion) {
		version = stripBuildSuffix(version);
		minimumVersion = stripBuildSuffix(minimumVersion);
		String[] versionSegments = version.split(VERSION_SEPARATOR);
		String[] minimumSegments = minimumVersion.split(VERSION_SEPARATOR);
		for (int i = 0; i < Math.max(versionSegments.length, minimumSegments.length); i++) {
			int versionSegment = i < versionSegments.length ? Integer.parseInt(versionSegments[i]) : 0;
			int minimumSegment = i < minimumSegments.length ? Integer.parseInt(minimumSegments[i]) : 0;
			if (versionSegment < minimumSegment) {
				return false;
			}
			if (versionSegment > minimumSegment) {
				return true;
			}
		}
		return true;
	}

	private String readResponse(URLConnection conn, InputStream is) throws IOException {
		// With Content-Type text/plain; charset=UTF-8, spaces are removed, the value splits on ';'
		// and charset becomes UTF-8; the prefix match is case-sensitive, and without a match the
		// platform default charset is used.
		String contentType = conn.getHeaderField("Content-Type");
		String charset = null;
		if (contentType != null) {
			for (String param : contentType.replace(" ", "")
										   .split(";")) {
				if (param.startsWith("charset=")) {
					charset = param.split("=", 2)[1];
					break;
				}
			}
		}
		BufferedReader br = null;
		try {
			StringBuilder sb = new StringBuilder();
			br = charset != null ? new BufferedReader(new InputStreamReader(is, charset)) : new BufferedReader(new InputStreamReader(is));
			String line;
			// readLine drops line terminators, so lines are rejoined with Constants.LINE_SEPARATOR
			// and the trailing one is removed: lines a and b give a<sep>b.
			while ((line = br.readLine()) != null) {
				sb.append(line + Constants.LINE_SEPARATOR);
			}
			if (sb.length() > 0) {
				sb.delete(sb.lastIndexOf(Constants.LINE_SEPARATOR), sb.length());
			}
			return sb.toString();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// A failed close is only logged, so it cannot replace the returned text or an
					// exception from reading.
					this.logger.log("", e);
				}
			}
		}
	}

	/**
	 * Builds a connection with the same timeouts, output flag and TLS default factory that
	 * checkVersion sets up inline.
	 */
	private HttpURLConnection openConnection() throws IOException, KeyManagementException, NoSuchAlgorithmException {
		this.logger.log("Connecting to server on " + this.checkUrl);
		URL wsUrl = new URL(this.checkUrl);
		HttpURLConnection connection = (HttpURLConnection) wsUrl.openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(120000);
		connection.setDoOutput(true);
		if (this.checkUrl.startsWith("https")) {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, null, null);
			SSLSocketFactory factory = ctx.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		}
		return connection;
	}

	private static String stripBuildSuffix(final String version) {
		// Keeps the text before the first '-', so 2.3.1-SNAPSHOT gives 2.3.1.
		return version.split("-")[0];
	}
}
