/*
 * Runs CmdClient.run with its switches against an HttpServer on a free localhost port that plays
 * the portal, answering the version check, the unavailable-years and the upload paths. Each
 * upload's chosen headers and body are kept for the test to inspect. start swaps standard output
 * for a buffer and stop restores it, so a test checks both the exit code and what was printed.
 * saft writes a small full SAF-T file into the temporary folder, and run puts the input, year,
 * month and endpoint switches ahead of the test's own.
 */
package pt.at.factemicli.cmdProcessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The client's jobs from its switches, against a portal played by an HTTP server on localhost. */
class CmdClientTest {
	/**
	 * The tax number written into the file header and used as the upload username.
	 */
	private static final String NIF = "500000000";

	@TempDir
	File dir;

	private HttpServer portal;
	/**
	 * Replies a test may change before calling run: versionAnswer for the version check,
	 * uploadAnswer for the upload.
	 */
	private String versionAnswer = "versionChecker=1.0.0;1.0.0";
	private String uploadAnswer = "<?xml version=\"1.0\"?><response code=\"200\"><totalFaturas>2</totalFaturas></response>";
	/**
	 * Filled by answer on each upload; later uploads overwrite earlier values.
	 */
	private final Map<String, String> uploadHeaders = new HashMap<String, String>();
	private String uploadBody;
	/**
	 * Receives everything printed during a test; printed decodes it as UTF-8, and it keeps growing
	 * across several runs in one test.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system choose a free port, which endpoint reads back from the bound
		// address.
		portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", this::answer);
		portal.start();
		stdout = System.out;
		// Autoflush is on, so printed output reaches the buffer without an explicit flush.
		System.setOut(new PrintStream(out, true, "UTF-8"));
	}

	@AfterEach
	void stop() {
		// Restore standard output first, so a failing portal stop cannot leave later tests
		// printing into this buffer.
		System.setOut(stdout);
		portal.stop(0);
	}

	/**
	 * The reply is picked by the path's ending; any other path gets an empty 200 reply. The
	 * request body is read in full before replying.
	 */
	private void answer(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = readAll(exchange.getRequestBody());
		String text = "";
		if (path.endsWith("/versionCheckerNovo.action")) {
			text = versionAnswer;
		} else if (path.endsWith("/anosIndisponiveis.action")) {
			text = "anosIndisponiveis=2015";
		} else if (path.endsWith("/enviarSaftAppletNovo.action")) {
			// getFirst yields null for a header that was not sent, so a missing header shows up as
			// null in the map.
			for (String name : new String[] {"Username", "Nonce", "Password", "Created", "Digest", "UploadTeste"}) {
				uploadHeaders.put(name, exchange.getRequestHeaders().getFirst(name));
			}
			uploadBody = new String(body, StandardCharsets.UTF_8);
			text = uploadAnswer;
		}
		// The reply goes out as ISO-8859-1 bytes, matching the charset stated in Content-Type,
		// with its length known in advance.
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the body, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private String endpoint() {
		return "http://localhost:" + portal.getAddress().getPort();
	}

	private String printed() throws Exception {
		return out.toString("UTF-8");
	}

	/** A full SAF-T file of one month, with two invoices of one customer. */
	private File saft(String version, String year) throws Exception {
		// %d takes the invoice number and the two %s the two lines' CreditAmounts; the document
		// totals stay zero.
		String invoice = "<Invoice><InvoiceNo>FT A/%d</InvoiceNo><DocumentStatus><InvoiceStatus>N</InvoiceStatus></DocumentStatus>"
				+ "<Hash>abcdefghijklmnopqrstuvwxyz0123456789</Hash><InvoiceDate>" + year + "-03-02</InvoiceDate><InvoiceType>FT</InvoiceType>"
				+ "<CustomerID>C1</CustomerID>"
				+ "<Line><LineNumber>1</LineNumber><TaxPointDate>" + year + "-03-02</TaxPointDate><CreditAmount>%s</CreditAmount>"
				+ "<Tax><TaxType>IVA</TaxType><TaxCountryRegion>PT</TaxCountryRegion><TaxCode>NOR</TaxCode><TaxPercentage>23</TaxPercentage></Tax></Line>"
				+ "<Line><LineNumber>2</LineNumber><TaxPointDate>" + year + "-03-02</TaxPointDate><CreditAmount>%s</CreditAmount>"
				+ "<Tax><TaxType>IVA</TaxType><TaxCountryRegion>PT</TaxCountryRegion><TaxCode>NOR</TaxCode><TaxPercentage>23</TaxPercentage></Tax></Line>"
				+ "<DocumentTotals><TaxPayable>0</TaxPayable><NetTotal>0</NetTotal><GrossTotal>0</GrossTotal></DocumentTotals></Invoice>";
		// The declared TotalCredit 150.50 is 100.00 + 20.00 + 10.00 + 20.50, the four line
		// amounts, and NumberOfEntries 2 matches the two invoices.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AuditFile xmlns=\"urn:OECD:StandardAuditFile-Tax:PT_" + version + "\">"
				+ "<Header><AuditFileVersion>" + version + "</AuditFileVersion><TaxRegistrationNumber>" + NIF + "</TaxRegistrationNumber>"
				+ "<StartDate>" + year + "-03-01</StartDate><EndDate>" + year + "-03-31</EndDate></Header>"
				+ "<MasterFiles><Customer><CustomerID>C1</CustomerID><CustomerTaxID>123456789</CustomerTaxID>"
				+ "<BillingAddress><Country>PT</Country></BillingAddress></Customer></MasterFiles>"
				+ "<SourceDocuments><SalesInvoices><NumberOfEntries>2</NumberOfEntries><TotalDebit>0</TotalDebit><TotalCredit>150.50</TotalCredit>"
				+ String.format(invoice, 1, "100.00", "20.00") + String.format(invoice, 2, "10.00", "20.50")
				+ "</SalesInvoices></SourceDocuments></AuditFile>";
		// Always saft.xml, so the summary the client writes beside it is saft_resumido.xml.
		File file = new File(dir, "saft.xml");
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private int run(File input, String year, String month, String... more) {
		// The test's own switches go after these in the final argument list.
		String[] base = {"-i", input.getPath(), "-a", year, "-m", month, "-ep", endpoint()};
		String[] args = new String[base.length + more.length];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(more, 0, args, base.length, more.length);
		return CmdClient.run(args);
	}

	@Test
	void validatesAFileAndAnswersItsTotals() throws Exception {
		File answer = new File(dir, "answer.xml");
		// -op validar with -o expects exit 0 and the same answer both printed and written to the
		// -o file.
		assertEquals(0, run(saft("1.04_01", "2024"), "2024", "3", "-op", "validar", "-o", answer.getPath()));
		String expected = "<response code=\"200\"><totalFaturas>2</totalFaturas><totalCreditos>150.50</totalCreditos>"
				+ "<totalDebitos>0</totalDebitos><nomeFicheiro>saft.xml</nomeFicheiro></response>";
		assertTrue(printed().contains(expected), printed());
		assertTrue(new String(Files.readAllBytes(answer.toPath()), StandardCharsets.UTF_8).contains(expected));
	}

	@Test
	void refusesAnOutdatedClientAndAMissingServer() throws Exception {
		// The portal now reports versions above the client's, so the client answers with code -7
		// yet still exits 0.
		versionAnswer = "versionChecker=9.0.0;9.1.0";
		assertEquals(0, run(saft("1.04_01", "2024"), "2024", "3", "-op", "validar"));
		assertTrue(printed().contains("<response code=\"-7\"><errors><error>O cliente de linha de comandos"), printed());
		assertTrue(printed().contains("9.1.0.</error>"));

		// With the portal stopped, the connection fails, so the run exits 1 with the unavailable
		// message.
		portal.stop(0);
		assertEquals(1, run(saft("1.04_01", "2024"), "2024", "3", "-op", "validar"));
		assertTrue(printed().contains("Servi\u00e7o temporariamente indispon\u00edvel"), printed());
	}

	@Test
	void refusesPeriodsTheFileCannotBeGivenFor() throws Exception {
		assertEquals(0, run(saft("1.02_01", "2018"), "2018", "3", "-op", "validar"));
		assertTrue(printed().contains("<response code=\"-666\"><errors><error>A vers\u00e3o 1.02_01"), printed());

		assertEquals(0, run(saft("1.04_01", "2013"), "2013", "3", "-op", "validar"));
		assertTrue(printed().contains("a partir de 2014"), printed());
		// Output from both runs has built up in the buffer, so this checks that neither run got a
		// 200 answer.
		assertTrue(!printed().contains("code=\"200\""));
	}

	@Test
	void printsTheUsageForAMissingSwitch() throws Exception {
		// No -ep and no credentials, so it exits 1 with the usage text as the very first thing
		// printed.
		assertEquals(1, CmdClient.run(new String[] {"-op", "enviar", "-i", "saft.xml", "-a", "2024", "-m", "3"}));
		assertTrue(printed().startsWith("Utiliza\u00e7\u00e3o"), printed());
	}

	@Test
	void sendsTheSummaryWithItsCredentials() throws Exception {
		File input = saft("1.04_01", "2024");
		assertEquals(0, run(input, "2024", "3", "-op", "enviar", "-n", NIF + "/1", "-p", "segredo"));

		// The summary is written next to the input, named with the _resumido suffix.
		String summary = new String(Files.readAllBytes(new File(dir, "saft_resumido.xml").toPath()), StandardCharsets.UTF_8);
		// 120 is 100.00 + 20.00, the two lines of invoice FT A/1; the pattern accepts 120 with or
		// without ".00".
		assertTrue(summary.matches("(?s).*<LineSummary>.*<Amount>120(\\.00)?</Amount>.*"), summary);
		assertTrue(uploadBody.contains("name=\"ficheiro\"") && uploadBody.contains("<LineSummary>"), uploadBody);
		// In the multipart body the ano field's value 2024 sits between the blank line after its
		// headers and the next CRLF.
		assertTrue(uploadBody.matches("(?s).*name=\"ano\".*?\r\n\r\n2024\r\n.*"), uploadBody);
		assertTrue(printed().contains(uploadAnswer), printed());

		assertEquals(NIF + "/1", uploadHeaders.get("Username"));
		// The stub keystore holds the private key that unlocks the Nonce header.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/keys/sapubkey.p12")) {
			keys.load(in, "factemicli-stub".toCharArray());
		}
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) keys.getKey("sapubkey.testes", "factemicli-stub".toCharArray()));
		// Nonce is base64 of the RSA-encrypted AES key; that key then decrypts the base64 Password
		// header, which must equal the -p value.
		byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(uploadHeaders.get("Nonce")));
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
		assertEquals("segredo", new String(aes.doFinal(Base64.getDecoder().decode(uploadHeaders.get("Password"))), StandardCharsets.UTF_8));
	}

	@Test
	void sendsASummaryAsItIsAndRefusesItsOwnPathOrAnAnswerThatIsNotXml() throws Exception {
		File input = saft("1.04_01", "2024");
		// A -c path naming the input itself is refused with a code -8 answer.
		assertEquals(0, run(input, "2024", "3", "-op", "enviar", "-n", NIF, "-p", "segredo", "-c", input.getPath()));
		assertTrue(printed().contains("<response code=\"-8\">"), printed());

		// This run only serves to write saft_resumido.xml; its result is not checked.
		run(input, "2024", "3", "-op", "enviar", "-n", NIF, "-p", "segredo", "-t");
		File summary = new File(dir, "saft_resumido.xml");
		File copy = new File(dir, "copia.xml");
		Files.copy(summary.toPath(), copy.toPath());
		// Cleared so the next check can only see the body of the coming upload.
		uploadBody = null;
		assertEquals(0, run(copy, "2024", "3", "-op", "enviar", "-n", NIF, "-p", "segredo", "-t"));
		// A file that is already a summary is sent unchanged, and -t makes the UploadTeste header
		// "true".
		assertTrue(uploadBody.contains(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8)), uploadBody);
		assertEquals("true", uploadHeaders.get("UploadTeste"));

		// An upload reply that is not XML yields the receive-error message but still exits 0.
		uploadAnswer = "isto n\u00e3o \u00e9 XML";
		assertEquals(0, run(input, "2024", "3", "-op", "enviar", "-n", NIF, "-p", "segredo"));
		assertTrue(printed().contains("Ocorreu um erro ao receber a resposta do servidor."), printed());
	}
}
