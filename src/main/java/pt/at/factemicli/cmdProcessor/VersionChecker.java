/*
 * Asks a remote server whether this command-line client's version may keep running, and answers
 * with a boolean plus a reason when it may not. The constructor reads the client's own version
 * from a bundled properties file and builds the endpoint URL. checkVersion then opens the
 * connection through openServerConnection, posts the client and SAF-T version numbers, reads the
 * reply with readResponse and compares dotted version numbers through isCompatible and
 * isVersionAtLeast. Any network error, non-200 status, unexpected reply or missing field yields
 * true, so only an explicit server answer with a higher minimum blocks the client. The static
 * helpers at the end stand apart: two send an authenticated GET and print the reply, and two write
 * large SAF-T style XML files made of millions of repeated documents.
 */
package pt.at.factemicli.cmdProcessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import pt.at.factemicli.wsAutenticaUtil.CertificateEnvironment;
import pt.at.factemicli.wsAutenticaUtil.Authenticator;

import unnamed.Constants;
import unnamed.CliListener;
import unnamed.PropertiesFile;
import unnamed.StringUtil;

public class VersionChecker {
	
	/**
	 * Path appended to the base server URL in the constructor; it is set only there.
	 */
	private String versionPath;
	/**
	 * Key under which the bundled properties file holds this client's own version.
	 */
	private String versionNumberKey;
	/**
	 * Full endpoint, base URL plus versionPath; an "https" prefix is what makes
	 * openServerConnection set up a TLS context.
	 */
	private String serverUrl;
	private CliListener logger;
	/**
	 * The client's own version, read from properties; it is posted as "Version" and is the value
	 * compared against both server minimums.
	 */
	private String versionNumber;
	/**
	 * Second field of the server reply; it is stored and exposed by its getter but takes no part
	 * in the comparison.
	 */
	private String latestVersion;
    /**
     * First field of the server reply: the lowest client version the server still accepts.
     */
    private String blockerVersion;
    /**
     * Optional third field of the server reply; when present it is a second minimum, also compared
     * against versionNumber rather than against saftVersionNumber.
     */
    private String saftVersion;
    /**
     * Supplied by the caller and sent to the server as "versaoSaft"; it is never compared locally.
     */
    private String saftVersionNumber;
	/**
	 * Only isCompatible assigns this, and nothing resets it, so after a later passing check it
	 * still holds the reason from an earlier failure.
	 */
	private VersionCheckError failureReason; // devolve a razão do false
	/**
	 * Loaded from a classpath resource; the constructor reads versionNumber from it.
	 */
	private PropertiesFile properties;

	/**
	 * Properties must be loaded before versionNumber is read from them. The base URL is joined to
	 * versionPath with no separator logic, so the base is expected to end without a slash.
	 */
	public VersionChecker(CliListener logger, String serverUrl, String saftVersionNumber) {
		super();
		this.versionPath = "/versionCheckerNovo.action";
		this.versionNumberKey = "cmdClient.versionNumber";
		this.properties = PropertiesFile.load("factemicli.properties",
				getClass().getClassLoader().getResourceAsStream("properties/factemicli.properties"));
		this.logger = logger;
		this.serverUrl = serverUrl + versionPath;
		this.versionNumber = properties.getProperty(versionNumberKey);
		this.saftVersionNumber = saftVersionNumber;
	}
	
	/**
	 * Leaves every field null; checkVersion needs the logger, server URL and version numbers that
	 * only the other constructor sets.
	 */
	public VersionChecker() {
		
	}
	
	/**
	 * Null until checkVersion has parsed a server reply with at least two fields.
	 */
	public String getLatestVersion() {
		return latestVersion;
	}
	
	public String getVersionNumber() {
		return versionNumber;
	}
	
	/**
	 * Null until checkVersion has parsed a server reply; holds the minimum version the last reply
	 * named.
	 */
	public String getBlockerVersion() {
		return blockerVersion;
	}
	
	/**
	 * Meaningful only after checkVersion returned false; otherwise it may be null or left over
	 * from an earlier call.
	 */
	public VersionCheckError getFailureReason() {
		return failureReason;
	}

	/**
	 * Returns false only when isCompatible rejects the version; every other path, including
	 * exceptions, returns true. Example: client version "2.1.5" and reply
	 * "versionChecker=2.1.0;2.3.0;2.2.0" give blocker 2.1.0, latest 2.3.0 and saft 2.2.0; 2.1.5
	 * passes 2.1.0 but fails 2.2.0 at the second part (1 < 2), so the result is false with the
	 * SAF-T reason.
	 */
	public boolean checkVersion() {
		try {
			HttpURLConnection conn = openServerConnection();
			
			// The method must be set before getOutputStream, which connects; setting it after
			// connecting is rejected by HttpURLConnection.
			conn.setRequestMethod("POST");
			
			OutputStream outputStream = conn.getOutputStream();
			PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outputStream));
			InputStream  inputStream = null;
			try {
				// The body reads "&Version=...&versaoSaft=...", with each value URL-encoded in
				// ISO-8859-1. A missing version property leaves versionNumber null, encode then
				// throws, and the outer catch turns that into a pass.
				printWriter.print("&Version=");
				printWriter.print(URLEncoder.encode(this.versionNumber, "ISO-8859-1"));
				printWriter.print("&versaoSaft=");
				printWriter.print(URLEncoder.encode(this.saftVersionNumber, "ISO-8859-1"));
				// Flushing and closing the writer before asking for the response code sends the
				// whole body; the second close in the finally block has no further effect on a
				// closed PrintWriter.
				printWriter.flush();
				printWriter.close();

				// Any status other than 200 counts as a pass, so a failing or absent server never
				// blocks the client.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = conn.getInputStream();
				} else {
					return true;
				}
				
				String response = readResponse(conn, inputStream);
				
				// A reply without this prefix skips every check and reaches the final return true.
				if(response.startsWith("versionChecker")) {
					// Takes the text after the first "=". "versionChecker=" splits into one
					// element only, so index 1 throws and the catch returns true.
					String serverResponse = response.split("=")[1];
					
					// An empty field list means the server names no minimum, which counts as a
					// pass.
					if(StringUtil.isEmpty(serverResponse, true)) {
						return true;
					}
					
					// Fields are split by ";" in the order blocker, latest, saft. A reply with
					// only one field makes index 1 throw, which again ends in a pass.
					blockerVersion = serverResponse.split(";")[0];
					latestVersion = serverResponse.split(";")[1];
					
					// The third field is optional; without it saftVersion keeps its previous
					// value, which is null on a fresh instance.
					if(serverResponse.split(";").length > 2) {
						saftVersion = serverResponse.split(";")[2];
					}
					
					// A blank blocker, latest or local version cannot be compared, so the check
					// passes instead of failing.
					if(StringUtil.isEmpty(blockerVersion, true) || StringUtil.isEmpty(latestVersion, true)
							|| StringUtil.isEmpty(versionNumber, true)) {
						return true;
					}

					return isCompatible(versionNumber, blockerVersion, saftVersion);
				}
			} finally {
				// Every early return above passes through here, so the writer and the response
				// stream are closed on all paths.
				printWriter.close();
				
				if(inputStream != null) {
					inputStream.close();
				}
			}
			
		} catch (Exception e) {
			// This also catches NumberFormatException from isVersionAtLeast when a version part is
			// not numeric, so a malformed version never blocks the client.
			logger.log("Falhou o version check:" + e);
			return true;
		}
		// Reached when a 200 reply does not start with "versionChecker".
		return true;
	}
	
	/**
	 * Protected so a subclass can change the rule. The blocker is tested first, so when both
	 * minimums fail the reason names the blocker. A null saft skips the second test; both tests
	 * compare the client version, and failureReason is set only on the false paths.
	 */
	protected boolean isCompatible(String versionNumber, String blocker, String saft) {
		final boolean versionPassed = isVersionAtLeast(versionNumber, blocker);
		if (!versionPassed) {
			failureReason = VersionCheckError.VERSION_NUMBER_INFERIOR_TO_BLOCKER_VERSION;
			return false;
		}
		if (saft != null) {
			final boolean saftPassed = isVersionAtLeast(versionNumber, saft);
			if (!saftPassed) {
				failureReason = VersionCheckError.SAFT_VERSION_NUMBER_INFERIOR_TO_BLOCKER_VERSION;
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares part by part as integers, so "1.10" is at least "1.9": the first parts are equal,
	 * then 10 > 9 ends the loop with true. Missing parts count as 0, so "2" against "2.0.1" fails
	 * at the third part (0 < 1), and equal versions pass. Text after a hyphen is dropped first,
	 * while an empty or non-numeric part makes parseInt throw.
	 */
	private static boolean isVersionAtLeast(String version, String minimumVersion) {
		final String[] s = stripVersionSuffix(version).split("\\.");
		final String[] m = stripVersionSuffix(minimumVersion).split("\\.");
		for (int i = 0, l = Math.max(s.length, m.length); i < l; i++) {
			final int si = i < s.length ? Integer.parseInt(s[i]) : 0;
			final int mi = i < m.length ? Integer.parseInt(m[i]) : 0;
			if (si < mi) {
				return false;
			}
			if (si > mi) {
				break;
			}
		}
		return true;
	}	

	/**
	 * Takes the charset from Content-Type: "text/plain; charset=UTF-8" loses its spaces, splits
	 * into "text/plain" and "charset=UTF-8", and yields "UTF-8". The match is case-sensitive, and
	 * without a charset the platform default decoder is used.
	 */
	private String readResponse(URLConnection urlConnection,
			InputStream inputStream) throws IOException {
		String contentType = urlConnection.getHeaderField("Content-Type");
		String enc = null;

		if (contentType != null) {
			String[] pairList = contentType.replace(" ", "").split(";");
			for (String pair : pairList) {
				if (pair.startsWith("charset=")) {
					enc = pair.split("=", 2)[1];
					break;
				}
			}
		}

		String line;
		BufferedReader br = null;
		try {
			StringBuilder response = new StringBuilder();
			// An unknown charset name makes the InputStreamReader constructor throw, and
			// checkVersion treats that as a pass.
			br = new BufferedReader(enc == null ? new InputStreamReader(
					inputStream) : new InputStreamReader(inputStream, enc));
			// Lines are rejoined with Constants.LINE_SEPARATOR, whatever line endings the server
			// used.
			while ((line = br.readLine()) != null) {
				response.append(line + Constants.LINE_SEPARATOR);
			}
			// Drops only the final separator: lines "a" and "b" become "a", separator, "b". An
			// empty body leaves lastIndexOf at -1 and returns an empty string.
			int i = response.lastIndexOf(Constants.LINE_SEPARATOR);
			if (i >= 0) {
				response.delete(i, response.length());
			}

			return response.toString();

		} finally {
			// Closing the reader also closes the stream checkVersion passed in, so its own later
			// close is a second close of the same stream.
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignore) {
					// A failed close is only logged, so the response text already built is still
					// returned.
					logger.logError("", ignore);
				}
			}
		}
	}

	/**
	 * Only prepares the connection; nothing is sent until checkVersion asks for the output stream.
	 * The connect wait is 30 seconds and the read wait is 120 seconds. doOutput must be true for a
	 * request body to be written.
	 */
	private HttpURLConnection openServerConnection() throws IOException, KeyManagementException, NoSuchAlgorithmException {

		HttpURLConnection urlConnection = null;
		logger.log("Connecting to server on " + this.serverUrl);
		URL url = new URL(this.serverUrl);

		urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setConnectTimeout(30000);
		urlConnection.setReadTimeout(120000);
		urlConnection.setDoOutput(true);

		// For https URLs a new TLS context with default key and trust managers is installed as the
		// JVM-wide default factory, which touches every HttpsURLConnection in the process, not
		// only this class.
		if (serverUrl.startsWith("https")) {
			SSLContext sc = SSLContext.getInstance("TLS");
			// default trust managers: the server certificate is validated
			sc.init(null, null, null);
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		return urlConnection;
	}

	/**
	 * Keeps the text before the first hyphen, so "2.1.0-SNAPSHOT" compares as "2.1.0"; a version
	 * with no hyphen is returned whole.
	 */
	private static String stripVersionSuffix(final String version) {
		return version.split("-")[0];
	}

    /**
     * Sends one GET whose headers carry the five values Authenticator.getHeaders returns, plus
     * fixed client-description headers, then prints the status code and body to standard output.
     * Headers must be set before getResponseCode, because that call sends the request.
     */
    private static void fetchTickets() throws IOException {

        String url = "http://tickets-dev.example/FatSorte/json/myTickets.action";
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        Authenticator authentication = new Authenticator(
                CliListener.getClientInfo(), "100000150", "<password>", CertificateEnvironment.TESTES);
        // Each header reads a fixed key from this map, so the map has to contain Username,
        // Password, Digest, Nonce and Created.
        Map<String, String> tokens = authentication.getHeaders();

        con.setRequestProperty("Username", tokens.get("Username"));
        con.setRequestProperty("Password", tokens.get("Password"));
        con.setRequestProperty("Digest", tokens.get("Digest"));
        con.setRequestProperty("Nonce", tokens.get("Nonce"));
        con.setRequestProperty("Created", tokens.get("Created"));

        con.setRequestProperty("ScreenSize", "10x30");
        con.setRequestProperty("APIVersion", "2");
        con.setRequestProperty("AppVersion", "1.0.0");
        con.setRequestProperty("OSName", "Android");
        con.setRequestProperty("OSVersion", "13");

        con.setRequestMethod("GET");

        //add request header
        con.setRequestProperty("User-Agent", "json");

        // This call sends the request; no request property can be added after it.
        int responseCode = con.getResponseCode();
        System.out.println("GET Response Code :: " + responseCode);

        if (responseCode == HttpURLConnection.HTTP_OK) { // success
            // The body is decoded with the platform default charset, and the lines are joined with
            // no separator.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            // The stream is closed only when the status is 200.
            in.close();

            // print result
            System.out.println(response.toString());
        } else {
            System.out.println("GET request did not work.");
        }

    }

    /**
     * Sends the same request with the same headers as fetchTickets and prints the result the same
     * way.
     */
    private static void fetchTicketsSecond() throws IOException {

        String url = "http://tickets-dev.example/FatSorte/json/myTickets.action";
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        Authenticator authentication = new Authenticator(
                CliListener.getClientInfo(), "100000150", "<password>", CertificateEnvironment.TESTES);
        Map<String, String> tokens = authentication.getHeaders();

        con.setRequestProperty("Username", tokens.get("Username"));
        con.setRequestProperty("Password", tokens.get("Password"));
        con.setRequestProperty("Digest", tokens.get("Digest"));
        con.setRequestProperty("Nonce", tokens.get("Nonce"));
        con.setRequestProperty("Created", tokens.get("Created"));

        con.setRequestProperty("ScreenSize", "10x30");
        con.setRequestProperty("APIVersion", "2");
        con.setRequestProperty("AppVersion", "1.0.0");
        con.setRequestProperty("OSName", "Android");
        con.setRequestProperty("OSVersion", "13");

        con.setRequestMethod("GET");

        //add request header
        con.setRequestProperty("User-Agent", "json");

        int responseCode = con.getResponseCode();
        System.out.println("GET Response Code :: " + responseCode);

        if (responseCode == HttpURLConnection.HTTP_OK) { // success
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            // print result
            System.out.println(response.toString());
        } else {
            System.out.println("GET request did not work.");
        }

    }

    /**
     * Streams one large XML file through a BufferedWriter, so the document is never held in memory
     * whole. A fixed header comes first, then 5,000,000 identical Invoice elements that differ
     * only in number, then a fixed footer with the invoice count and credit total, two working
     * documents and two payments.
     */
    private static void writeSaftSalesFile() throws IOException {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        fileWriter =  new FileWriter("C:\\Users\\Ghostuser\\Documents\\AT\\E-fatura\\Testes-saft\\test_saft_M02_grande_result.xml");
        bufferedWriter = new BufferedWriter(fileWriter);


        bufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                "<eFaturaMD>\n" +
                "    <Header>\n" +
                "        <eFaturaMDVersion>0.0.1</eFaturaMDVersion>\n" +
                "        <AuditFileVersion>1.04_01</AuditFileVersion>\n" +
                "        <TaxRegistrationNumber>100100112</TaxRegistrationNumber>\n" +
                "        <FiscalYear>2021</FiscalYear>\n" +
                "        <StartDate>2020-07-01</StartDate>\n" +
                "        <EndDate>2020-07-31</EndDate>\n" +
                "        <CurrencyCode>EUR</CurrencyCode>\n" +
                "        <DateCreated>2020-07-23</DateCreated>\n" +
                "        <TaxEntity>GLOBAL</TaxEntity>\n" +
                "        <SoftwareCertificateNumber>3960</SoftwareCertificateNumber>\n" +
                "    </Header>\n" +
                "    <SourceDocuments>\n" +
                "        <SalesInvoices>");

        // Each invoice's three line amounts add up to 0.9 + 18.9 + 50 = 69.8, and 69.8 × 5,000,000
        // = 349,000,000, which is the credit total written in the footer. Built from an integral
        // double, it prints as "349000000".
        BigDecimal totalCredit = new BigDecimal(349000000.0);

        int docNumber = 1;
        // Runs for docNumber 1 through 5,000,000 inclusive, matching the NumberOfEntries value in
        // the footer; changing one count means changing the other and totalCredit.
        while (docNumber<5000001) {
            bufferedWriter.write("            <Invoice>\n" +
                    "            <InvoiceNo>FT AB/"+docNumber+"</InvoiceNo>\n" +
                    "            <ATCUD>0</ATCUD>\n" +
                    "            <InvoiceDate>2020-07-23</InvoiceDate>\n" +
                    "            <InvoiceType>FT</InvoiceType>\n" +
                    "            <SelfBillingIndicator>0</SelfBillingIndicator>\n" +
                    "            <CustomerTaxID>100100112</CustomerTaxID>\n" +
                    "            <CustomerTaxIDCountry>PT</CustomerTaxIDCountry>\n" +
                    "            <DocumentStatus>\n" +
                    "                <InvoiceStatus>N</InvoiceStatus>\n" +
                    "                <InvoiceStatusDate>2020-07-23T10:45:17</InvoiceStatusDate>\n" +
                    "            </DocumentStatus>\n" +
                    "            <HashCharacters>Yifn</HashCharacters>\n" +
                    "            <CashVATSchemeIndicator>0</CashVATSchemeIndicator>\n" +
                    "            <PaperLessIndicator>0</PaperLessIndicator>\n" +
                    "            <SystemEntryDate>2020-07-23T10:45:17</SystemEntryDate>\n" +
                    "            <LineSummary>\n" +
                    "                <TaxPointDate>2020-07-23</TaxPointDate>\n" +
                    "                <DebitCreditIndicator>C</DebitCreditIndicator>\n" +
                    "                <Amount>0.9</Amount>\n" +
                    "                <Tax>\n" +
                    "                    <TaxType>IVA</TaxType>\n" +
                    "                    <TaxCountryRegion>PT</TaxCountryRegion>\n" +
                    "                    <TaxCode>RED</TaxCode>\n" +
                    "                    <TaxPercentage>6</TaxPercentage>\n" +
                    "                </Tax>\n" +
                    "            </LineSummary>\n" +
                    "            <LineSummary>\n" +
                    "                <TaxPointDate>2020-07-23</TaxPointDate>\n" +
                    "                <DebitCreditIndicator>C</DebitCreditIndicator>\n" +
                    "                <Amount>18.9</Amount>\n" +
                    "                <Tax>\n" +
                    "                    <TaxType>IVA</TaxType>\n" +
                    "                    <TaxCountryRegion>PT</TaxCountryRegion>\n" +
                    "                    <TaxCode>INT</TaxCode>\n" +
                    "                    <TaxPercentage>0</TaxPercentage>\n" +
                    "                </Tax>\n" +
                    "                <TaxExemptionCode>M16</TaxExemptionCode>\n" +
                    "            </LineSummary>\n" +
                    "            <LineSummary>\n" +
                    "                <TaxPointDate>2020-07-23</TaxPointDate>\n" +
                    "                <DebitCreditIndicator>C</DebitCreditIndicator>\n" +
                    "                <Amount>50</Amount>\n" +
                    "                <Tax>\n" +
                    "                    <TaxType>IVA</TaxType>\n" +
                    "                    <TaxCountryRegion>PT</TaxCountryRegion>\n" +
                    "                    <TaxCode>NOR</TaxCode>\n" +
                    "                    <TaxPercentage>23</TaxPercentage>\n" +
                    "                </Tax>\n" +
                    "            </LineSummary>\n" +
                    "            <DocumentTotals>\n" +
                    "                <TaxPayable>14.01000</TaxPayable>\n" +
                    "                <NetTotal>244.80000</NetTotal>\n" +
                    "                <GrossTotal>258.81</GrossTotal>\n" +
                    "            </DocumentTotals>\n" +
                    "        </Invoice>");

            docNumber++;
        }


        // The footer closes SalesInvoices with the count and totals and then writes the fixed
        // WorkingDocuments and Payments sections, so the invoice loop must finish first.
        bufferedWriter.write("            <NumberOfEntries>"+5000000+"</NumberOfEntries>\n" +
                "            <TotalDebit>0.00</TotalDebit>\n" +
                "            <TotalCredit>"+totalCredit+"</TotalCredit>\n" +
                "        </SalesInvoices>\n" +
                "        <WorkingDocuments>\n" +
                "            <WorkDocument>\n" +
                "                <DocumentNumber>NE AB/1</DocumentNumber>\n" +
                "                <ATCUD>0</ATCUD>\n" +
                "                <WorkDate>2020-07-14</WorkDate>\n" +
                "                <WorkType>NE</WorkType>\n" +
                "                <CustomerTaxID>505562030</CustomerTaxID>\n" +
                "                <CustomerTaxIDCountry>PT</CustomerTaxIDCountry>\n" +
                "                <DocumentStatus>\n" +
                "                    <WorkStatus>N</WorkStatus>\n" +
                "                    <WorkStatusDate>2020-07-14T15:30:03</WorkStatusDate>\n" +
                "                </DocumentStatus>\n" +
                "                <HashCharacters>0</HashCharacters>\n" +
                "                <SystemEntryDate>2020-07-14T15:30:03</SystemEntryDate>\n" +
                "                <LineSummary>\n" +
                "                    <TaxPointDate>2020-07-14</TaxPointDate>\n" +
                "                    <DebitCreditIndicator>C</DebitCreditIndicator>\n" +
                "                    <Amount>1500</Amount>\n" +
                "                    <Tax>\n" +
                "                        <TaxType>IVA</TaxType>\n" +
                "                        <TaxCountryRegion>PT</TaxCountryRegion>\n" +
                "                        <TaxCode>NOR</TaxCode>\n" +
                "                        <TaxPercentage>23</TaxPercentage>\n" +
                "                    </Tax>\n" +
                "                </LineSummary>\n" +
                "                <DocumentTotals>\n" +
                "                    <TaxPayable>345.00000</TaxPayable>\n" +
                "                    <NetTotal>1500.00000</NetTotal>\n" +
                "                    <GrossTotal>1845.00</GrossTotal>\n" +
                "                </DocumentTotals>\n" +
                "            </WorkDocument>\n" +
                "            <WorkDocument>\n" +
                "                <DocumentNumber>NE AB/2</DocumentNumber>\n" +
                "                <ATCUD>0</ATCUD>\n" +
                "                <WorkDate>2020-07-14</WorkDate>\n" +
                "                <WorkType>NE</WorkType>\n" +
                "                <CustomerTaxID>505562030</CustomerTaxID>\n" +
                "                <CustomerTaxIDCountry>PT</CustomerTaxIDCountry>\n" +
                "                <DocumentStatus>\n" +
                "                    <WorkStatus>N</WorkStatus>\n" +
                "                    <WorkStatusDate>2020-07-14T15:31:10</WorkStatusDate>\n" +
                "                </DocumentStatus>\n" +
                "                <HashCharacters>0</HashCharacters>\n" +
                "                <SystemEntryDate>2020-07-14T15:31:10</SystemEntryDate>\n" +
                "                <LineSummary>\n" +
                "                    <TaxPointDate>2020-07-14</TaxPointDate>\n" +
                "                    <DebitCreditIndicator>C</DebitCreditIndicator>\n" +
                "                    <Amount>100</Amount>\n" +
                "                    <Tax>\n" +
                "                        <TaxType>IVA</TaxType>\n" +
                "                        <TaxCountryRegion>PT</TaxCountryRegion>\n" +
                "                        <TaxCode>ISE</TaxCode>\n" +
                "                        <TaxPercentage>0</TaxPercentage>\n" +
                "                    </Tax>\n" +
                "                    <TaxExemptionCode>M10</TaxExemptionCode>\n" +
                "                </LineSummary>\n" +
                "                <DocumentTotals>\n" +
                "                    <TaxPayable>0.00000</TaxPayable>\n" +
                "                    <NetTotal>100.00000</NetTotal>\n" +
                "                    <GrossTotal>100.00</GrossTotal>\n" +
                "                </DocumentTotals>\n" +
                "            </WorkDocument>\n" +
                "            <NumberOfEntries>2</NumberOfEntries>\n" +
                "            <TotalDebit>0</TotalDebit>\n" +
                "            <TotalCredit>1600</TotalCredit>\n" +
                "        </WorkingDocuments>\n" +
                "        <Payments>\n" +
                "            <Payment>\n" +
                "                <PaymentRefNo>RC RECIC20/1</PaymentRefNo>\n" +
                "                <ATCUD>0</ATCUD>\n" +
                "                <TransactionDate>2020-07-23</TransactionDate>\n" +
                "                <PaymentType>RC</PaymentType>\n" +
                "                <CustomerTaxID>100100112</CustomerTaxID>\n" +
                "                <CustomerTaxIDCountry>PT</CustomerTaxIDCountry>\n" +
                "                <DocumentStatus>\n" +
                "                    <PaymentStatus>N</PaymentStatus>\n" +
                "                    <PaymentStatusDate>2020-09-24T14:53:04</PaymentStatusDate>\n" +
                "                </DocumentStatus>\n" +
                "                <SystemEntryDate>2020-07-23T10:49:36</SystemEntryDate>\n" +
                "                <LineSummary>\n" +
                "                    <SourceDocumentID>\n" +
                "                        <OriginatingON>FT IC20/1</OriginatingON>\n" +
                "                        <InvoiceDate>2020-09-24</InvoiceDate>\n" +
                "                    </SourceDocumentID>\n" +
                "                    <SettlementAmount>100</SettlementAmount>\n" +
                "                    <DebitCreditIndicator>C</DebitCreditIndicator>\n" +
                "                    <Amount>900</Amount>\n" +
                "                    <Tax>\n" +
                "                        <TaxType>IVA</TaxType>\n" +
                "                        <TaxCountryRegion>PT</TaxCountryRegion>\n" +
                "                        <TaxCode>NOR</TaxCode>\n" +
                "                        <TaxPercentage>20</TaxPercentage>\n" +
                "                    </Tax>\n" +
                "                </LineSummary>\n" +
                "                <LineSummary>\n" +
                "                    <SourceDocumentID>\n" +
                "                        <OriginatingON>FT IC20/1</OriginatingON>\n" +
                "                        <InvoiceDate>2020-09-24</InvoiceDate>\n" +
                "                    </SourceDocumentID>\n" +
                "                    <DebitCreditIndicator>D</DebitCreditIndicator>\n" +
                "                    <Amount>1</Amount>\n" +
                "                    <Tax>\n" +
                "                        <TaxType>IS</TaxType>\n" +
                "                        <TaxCountryRegion>PT</TaxCountryRegion>\n" +
                "                        <TaxCode>1.1</TaxCode>\n" +
                "                        <TaxPercentage>0.8</TaxPercentage>\n" +
                "                    </Tax>\n" +
                "                </LineSummary>\n" +
                "                <LineSummary>\n" +
                "                    <SourceDocumentID>\n" +
                "                        <OriginatingON>FT IC20/1</OriginatingON>\n" +
                "                        <InvoiceDate>2020-09-24</InvoiceDate>\n" +
                "                    </SourceDocumentID>\n" +
                "                    <DebitCreditIndicator>D</DebitCreditIndicator>\n" +
                "                    <Amount>0</Amount>\n" +
                "                    <Tax>\n" +
                "                        <TaxType>IS</TaxType>\n" +
                "                        <TaxCountryRegion>PT</TaxCountryRegion>\n" +
                "                        <TaxCode>1.1</TaxCode>\n" +
                "                        <TotalTaxAmount>100</TotalTaxAmount>\n" +
                "                    </Tax>\n" +
                "                </LineSummary>\n" +
                "                <DocumentTotals>\n" +
                "                    <TaxPayable>200</TaxPayable>\n" +
                "                    <NetTotal>900</NetTotal>\n" +
                "                    <GrossTotal>1100.00</GrossTotal>\n" +
                "                </DocumentTotals>\n" +
                "                <WithholdingTax>\n" +
                "                    <WithholdingTaxType>IRC</WithholdingTaxType>\n" +
                "                    <WithholdingTaxAmount>150.00</WithholdingTaxAmount>\n" +
                "                </WithholdingTax>\n" +
                "            </Payment>\n" +
                "            <Payment>\n" +
                "                <PaymentRefNo>RG RECIC20/1</PaymentRefNo>\n" +
                "                <ATCUD>0</ATCUD>\n" +
                "                <TransactionDate>2020-07-23</TransactionDate>\n" +
                "                <PaymentType>RC</PaymentType>\n" +
                "                <CustomerTaxID>100100112</CustomerTaxID>\n" +
                "                <CustomerTaxIDCountry>PT</CustomerTaxIDCountry>\n" +
                "                <DocumentStatus>\n" +
                "                    <PaymentStatus>N</PaymentStatus>\n" +
                "                    <PaymentStatusDate>2020-09-24T14:53:04</PaymentStatusDate>\n" +
                "                </DocumentStatus>\n" +
                "                <SystemEntryDate>2020-07-23T10:49:36</SystemEntryDate>\n" +
                "                <LineSummary>\n" +
                "                    <SourceDocumentID>\n" +
                "                        <OriginatingON>FT IC20/1</OriginatingON>\n" +
                "                        <InvoiceDate>2020-09-24</InvoiceDate>\n" +
                "                    </SourceDocumentID>\n" +
                "                    <SettlementAmount>100</SettlementAmount>\n" +
                "                    <DebitCreditIndicator>C</DebitCreditIndicator>\n" +
                "                    <Amount>900</Amount>\n" +
                "                    <Tax>\n" +
                "                        <TaxType>IVA</TaxType>\n" +
                "                        <TaxCountryRegion>PT</TaxCountryRegion>\n" +
                "                        <TaxCode>NOR</TaxCode>\n" +
                "                        <TaxPercentage>20</TaxPercentage>\n" +
                "                    </Tax>\n" +
                "                </LineSummary>\n" +
                "                <LineSummary>\n" +
                "                    <SourceDocumentID>\n" +
                "                        <OriginatingON>1T 1/6</OriginatingON>\n" +
                "                        <InvoiceDate>2017-10-21</InvoiceDate>\n" +
                "                    </SourceDocumentID>\n" +
                "                    <DebitCreditIndicator>C</DebitCreditIndicator>\n" +
                "                    <Amount>1000</Amount>\n" +
                "                    <Tax>\n" +
                "                        <TaxType>IVA</TaxType>\n" +
                "                        <TaxCountryRegion>PT</TaxCountryRegion>\n" +
                "                        <TaxCode>ISE</TaxCode>\n" +
                "                        <TaxPercentage>0</TaxPercentage>\n" +
                "                    </Tax>\n" +
                "                    <TaxExemptionCode>M11</TaxExemptionCode>\n" +
                "                </LineSummary>\n" +
                "                <DocumentTotals>\n" +
                "                    <TaxPayable>200</TaxPayable>\n" +
                "                    <NetTotal>900</NetTotal>\n" +
                "                    <GrossTotal>1100.00</GrossTotal>\n" +
                "                </DocumentTotals>\n" +
                "                <WithholdingTax>\n" +
                "                    <WithholdingTaxType>IRC</WithholdingTaxType>\n" +
                "                    <WithholdingTaxAmount>150.00</WithholdingTaxAmount>\n" +
                "                </WithholdingTax>\n" +
                "            </Payment>\n" +
                "            <NumberOfEntries>2</NumberOfEntries>\n" +
                "            <TotalDebit>1</TotalDebit>\n" +
                "            <TotalCredit>2800</TotalCredit>\n" +
                "        </Payments>\n" +
                "    </SourceDocuments>\n" +
                "</eFaturaMD>");

        // Closing flushes the buffer; without it the tail of the document could stay unwritten.
        bufferedWriter.close();
    }

    /**
     * Writes a large XML audit file in the SAF-T PT 1.04_01 namespace. A header, three customers
     * and one product come first, then the WorkingDocuments count and totals, then 7,000,000
     * WorkDocument elements, and finally the closing tags. The totals precede the documents, so
     * they are fixed in advance and not accumulated.
     */
    private static void writeSaftWorkingFile() throws IOException {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        fileWriter =  new FileWriter("C:\\Users\\Ghostuser\\Documents\\AT\\E-fatura\\Testes-saft\\test_saft_R04_grande_result.xml");
        bufferedWriter = new BufferedWriter(fileWriter);

        // Each work document's line carries a DebitAmount of 10, and 10 × 7,000,000 = 70,000,000,
        // the debit total written before the loop; it prints as "70000000".
        BigDecimal totalDebit = new BigDecimal(70000000.0);

        bufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
                "<AuditFile xmlns=\"urn:OECD:StandardAuditFile-Tax:PT_1.04_01\">\n" +
                "\t<Header>\n" +
                "\t\t<AuditFileVersion>1.04_01</AuditFileVersion>\n" +
                "\t\t<CompanyID>1 1</CompanyID>\n" +
                "\t\t<TaxRegistrationNumber>100100112</TaxRegistrationNumber>\n" +
                "\t\t<TaxAccountingBasis>F</TaxAccountingBasis>\n" +
                "\t\t<CompanyName>test_company, S.A.</CompanyName>\n" +
                "\t\t<CompanyAddress>\n" +
                "\t\t\t<AddressDetail>test_address, </AddressDetail>\n" +
                "\t\t\t<City>Lisboa</City>\n" +
                "\t\t\t<PostalCode>1050-094</PostalCode>\n" +
                "\t\t\t<Country>PT</Country>\n" +
                "\t\t</CompanyAddress>\n" +
                "\t\t<FiscalYear>2020</FiscalYear>\n" +
                "\t\t<StartDate>2020-07-30</StartDate>\n" +
                "\t\t<EndDate>2020-07-30</EndDate>\n" +
                "\t\t<CurrencyCode>EUR</CurrencyCode>\n" +
                "\t\t<DateCreated>2020-07-30</DateCreated>\n" +
                "\t\t<TaxEntity>Global</TaxEntity>\n" +
                "\t\t<ProductCompanyTaxID>506204650</ProductCompanyTaxID>\n" +
                "\t\t<SoftwareCertificateNumber>9999</SoftwareCertificateNumber>\n" +
                "\t\t<ProductID>samplefact/samplevendor</ProductID>\n" +
                "\t\t<ProductVersion>1.0.0</ProductVersion>\n" +
                "\t</Header>\n" +
                "\t<MasterFiles>\n" +
                "\t\t<Customer>\n" +
                "\t\t\t<CustomerID>163</CustomerID>\n" +
                "\t\t\t<AccountID>Desconhecido</AccountID>\n" +
                "\t\t\t<CustomerTaxID>123456789</CustomerTaxID>\n" +
                "\t\t\t<CompanyName>Desconhecido</CompanyName>\n" +
                "\t\t\t<BillingAddress>\n" +
                "\t\t\t\t<AddressDetail>Desconhecido</AddressDetail>\n" +
                "\t\t\t\t<City>Desconhecido</City>\n" +
                "\t\t\t\t<PostalCode>Desconhecido</PostalCode>\n" +
                "\t\t\t\t<Country>Desconhecido</Country>\n" +
                "\t\t\t</BillingAddress>\n" +
                "\t\t\t<SelfBillingIndicator>0</SelfBillingIndicator>\n" +
                "\t\t</Customer>\n" +
                "\t\t<Customer>\n" +
                "\t\t\t<CustomerID>164</CustomerID>\n" +
                "\t\t\t<AccountID>Desconhecido</AccountID>\n" +
                "\t\t\t<CustomerTaxID>265899958</CustomerTaxID>\n" +
                "\t\t\t<CompanyName>Desconhecido</CompanyName>\n" +
                "\t\t\t<BillingAddress>\n" +
                "\t\t\t\t<AddressDetail>Desconhecido</AddressDetail>\n" +
                "\t\t\t\t<City>Desconhecido</City>\n" +
                "\t\t\t\t<PostalCode>Desconhecido</PostalCode>\n" +
                "\t\t\t\t<Country>Desconhecido</Country>\n" +
                "\t\t\t</BillingAddress>\n" +
                "\t\t\t<SelfBillingIndicator>0</SelfBillingIndicator>\n" +
                "\t\t</Customer>\n" +
                "\t\t<Customer>\n" +
                "\t\t\t<CustomerID>165</CustomerID>\n" +
                "\t\t\t<AccountID>Desconhecido</AccountID>\n" +
                "\t\t\t<CustomerTaxID>999999990</CustomerTaxID>\n" +
                "\t\t\t<CompanyName>Cliente AT</CompanyName>\n" +
                "\t\t\t<BillingAddress>\n" +
                "\t\t\t\t<AddressDetail>Desconhecido</AddressDetail>\n" +
                "\t\t\t\t<City>Desconhecido</City>\n" +
                "\t\t\t\t<PostalCode>Desconhecido</PostalCode>\n" +
                "\t\t\t\t<Country>Desconhecido</Country>\n" +
                "\t\t\t</BillingAddress>\n" +
                "\t\t\t<SelfBillingIndicator>0</SelfBillingIndicator>\n" +
                "\t\t</Customer>\n" +
                "\t\t<Product>\n" +
                "\t\t\t<ProductType>P</ProductType>\n" +
                "\t\t\t<ProductCode>PROD 10</ProductCode>\n" +
                "\t\t\t<ProductDescription>Prod 10</ProductDescription>\n" +
                "\t\t\t<ProductNumberCode>PROD 10</ProductNumberCode>\n" +
                "\t\t</Product>\n" +
                "\t</MasterFiles>\n" +
                "\t<SourceDocuments>\n" +
                "\t\t<WorkingDocuments>\n" +
                "\t\t\t<NumberOfEntries>"+7000000+"</NumberOfEntries>\n" +
                "\t\t\t<TotalDebit>"+totalDebit+"</TotalDebit>\n" +
                "\t\t\t<TotalCredit>0</TotalCredit>");


        // Counts 1 through 7,000,000 inclusive, matching the NumberOfEntries value already written
        // above.
        int docNumber = 1;
        while (docNumber<7000001) {
            // The template is rebuilt each pass because only the number after "111 111/" changes;
            // the Hash, dates, line and totals are identical in every document.
            String xmlTemplate = "<WorkDocument><DocumentNumber>111 111/" + docNumber + "</DocumentNumber>\n" +
                    "\t\t\t\t<ATCUD>55555</ATCUD>" +
                    "<DocumentStatus><WorkStatus>N</WorkStatus><WorkStatusDate>2017-09-16T15:58:10</WorkStatusDate></DocumentStatus>" +
                    "<Hash>mM3MtAfPUg4meuI5U8DNK7rQYRj9sJw3FFl4AaYnNIN1FdAhipLd++KDLOblNqs44GIw20fm7hPq248voY/BKzS9J0qVES6kBeHWhJNhOuyFzI6mRdpaVtR0eB1339gJmBZxKvBsFDtgKNHuuvMyBrSxSCi6M50R/Hms6Ir6uas=</Hash>\n" +
                    "<HashControl>1</HashControl>" +
                    "\t\t\t\t<WorkDate>2020-07-30</WorkDate>" +
                    "\t\t\t\t<WorkType>CC</WorkType>" +
                    "\t\t\t\t<SourceID>AT1</SourceID>" +
                    "\t\t\t\t<EACCode>11111</EACCode>" +
                    "\t\t\t\t<SystemEntryDate>2020-07-30T14:31:38</SystemEntryDate>" +
                    "\t\t\t\t<CustomerID>163</CustomerID>" +
                    "\t\t\t\t<Line>" +
                    "\t\t\t\t\t<LineNumber>1</LineNumber>" +
                    "\t\t\t\t\t<OrderReferences>" +
                    "\t\t\t\t\t\t<OriginatingON>FT 2019/3</OriginatingON>" +
                    "\t\t\t\t\t\t<OrderDate>2017-10-01</OrderDate>" +
                    "\t\t\t\t\t</OrderReferences>" +
                    "\t\t\t\t\t<ProductCode>PROD 10</ProductCode>" +
                    "\t\t\t\t\t<ProductDescription>Prod 10</ProductDescription>" +
                    "\t\t\t\t\t<Quantity>5</Quantity>" +
                    "\t\t\t\t\t<UnitOfMeasure>unidade</UnitOfMeasure>" +
                    "\t\t\t\t\t<UnitPrice>10.0000</UnitPrice>" +
                    "\t\t\t\t\t<TaxPointDate>2020-07-30</TaxPointDate>" +
                    "\t\t\t\t\t<References>" +
                    "\t\t\t\t\t\t<Reference>reference</Reference>" +
                    "\t\t\t\t\t</References>" +
                    "\t\t\t\t\t<Description>Prod 10</Description>" +
                    "\t\t\t\t\t<DebitAmount>10</DebitAmount>" +
                    "\t\t\t\t\t<Tax>" +
                    "\t\t\t\t\t\t<TaxType>IVA</TaxType>" +
                    "\t\t\t\t\t\t<TaxCountryRegion>PT</TaxCountryRegion>" +
                    "\t\t\t\t\t\t<TaxCode>RED</TaxCode>" +
                    "\t\t\t\t\t\t<TaxPercentage>6.00</TaxPercentage>" +
                    "\t\t\t\t\t</Tax>\n" +
                    "\t\t\t\t</Line>\n" +
                    "\t\t\t\t<DocumentTotals>\n" +
                    "\t\t\t\t\t<TaxPayable>23.00</TaxPayable>\n" +
                    "\t\t\t\t\t<NetTotal>100.00</NetTotal>\n" +
                    "\t\t\t\t\t<GrossTotal>123.00</GrossTotal>\n" +
                    "\t\t\t\t</DocumentTotals>\n" +
                    "\t\t\t</WorkDocument>";
            bufferedWriter.write(xmlTemplate);
            docNumber++;
        }

        bufferedWriter.write("\t\t</WorkingDocuments>\n" +
                "\t</SourceDocuments>\n" +
                "</AuditFile>");

        // Closing flushes the last buffered documents and the closing AuditFile tag to disk.
        bufferedWriter.close();
    }
}
