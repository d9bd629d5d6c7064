/*
 * Uploads a file to the portal as a multipart/form-data POST: one text part per field, the file
 * as part "ficheiro", the headers as request headers. The answer must be XML; it is returned as
 * text under "response".
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps no per-request state besides the progress counters, which send resets at its start; they
 * are volatile so another thread polling getTotal and getCurrent sees the upload advance.
 */
public class SaftSender implements ProgressSource {
	/**
	 * Milliseconds: at most 30 s to connect, and at most 120 s of waiting on any single read of
	 * the answer.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 120000;
	private static final String CRLF = "\r\n";

	/**
	 * Total is the file size only; current counts file bytes written, not the multipart head or
	 * tail, so current reaches total once the whole file has been written.
	 */
	private volatile long total;
	private volatile long current;

	SaftSender() {
	}

	public long getTotal() {
		return total;
	}

	public long getCurrent() {
		return current;
	}

	public Map<String, Object> send(String url, File file, Map<String, String> fields, Map<String, String> headers)
			throws IOException, SAXException {
		// The boundary is a random long in hex after a fixed prefix, so it is unlikely to occur
		// inside the file's bytes and end a part early.
		String boundary = "----saft" + Long.toHexString(new SecureRandom().nextLong());
		StringBuilder head = new StringBuilder();
		// Each field becomes its own part: the boundary line, the disposition with the field name,
		// the content type, a blank line, then the value; a null value is sent as empty text.
		for (Map.Entry<String, String> field : fields.entrySet()) {
			head.append("--").append(boundary).append(CRLF)
					.append("Content-Disposition: form-data; name=\"").append(field.getKey()).append('"').append(CRLF)
					.append("Content-Type: text/plain; charset=UTF-8").append(CRLF).append(CRLF)
					.append(field.getValue() == null ? "" : field.getValue()).append(CRLF);
		}
		// The file part's headers end with a blank line, so the raw file bytes follow directly
		// after headBytes.
		head.append("--").append(boundary).append(CRLF)
				.append("Content-Disposition: form-data; name=\"ficheiro\"; filename=\"").append(file.getName()).append('"').append(CRLF)
				.append("Content-Type: application/octet-stream").append(CRLF).append(CRLF);
		byte[] headBytes = head.toString().getBytes("UTF-8");
		// The leading CRLF ends the file content; the boundary followed by "--" closes the
		// multipart body.
		byte[] tailBytes = (CRLF + "--" + boundary + "--" + CRLF).getBytes("UTF-8");
		total = file.length();
		current = 0;

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getValue() != null) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// The declared length must equal head + file + tail exactly, or the connection rejects the
		// write; fixed-length mode also streams the body without buffering it whole.
		conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
		try {
			OutputStream out = conn.getOutputStream();
			try {
				out.write(headBytes);
				writeFile(file, out);
				out.write(tailBytes);
			} finally {
				out.close();
			}
			int code = conn.getResponseCode();
			// For 4xx and 5xx codes the body comes only from getErrorStream, because
			// getInputStream throws for those codes; the error stream can be null when there is no
			// body.
			InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				throw new IOException("O servidor respondeu com o c\u00f3digo " + code + " e sem conte\u00fado.");
			}
			String response = readResponse(conn, in);
			// Error answers are checked too: a well-formed XML error body comes back under
			// "response" like a success, while a body that is not XML throws SAXException.
			checkXml(response);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("response", response);
			return result;
		} finally {
			// Runs on every path, so the connection is released after failures as well.
			conn.disconnect();
		}
	}

	private void writeFile(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read gives -1 at the end; current grows after each chunk is written, so progress
			// follows the bytes already sent.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				current += n;
			}
		} finally {
			in.close();
		}
	}

	/* The answer as text, in the charset its Content-Type names (the platform's when none). */
	private static String readResponse(HttpURLConnection conn, InputStream in) throws IOException {
		String contentType = conn.getHeaderField("Content-Type");
		String enc = null;
		if (contentType != null) {
			// Spaces are removed before splitting, so "text/xml; charset=UTF-8" gives the pair
			// "charset=UTF-8" and enc "UTF-8"; the prefix match is case-sensitive.
			for (String pair : contentType.replace(" ", "").split(";")) {
				if (pair.startsWith("charset=")) {
					enc = pair.split("=", 2)[1];
					break;
				}
			}
		}
		// An unknown charset name makes this constructor throw UnsupportedEncodingException, an
		// IOException.
		Reader reader = enc == null ? new InputStreamReader(in) : new InputStreamReader(in, enc);
		try {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) > 0) {
				sb.append(buffer, 0, n);
			}
			return sb.toString();
		} finally {
			reader.close();
		}
	}

	/* Throws SAXException when the answer is not well-formed XML. */
	private static void checkXml(String response) throws SAXException, IOException {
		try {
			// DefaultHandler ignores all content, so only a parse error can come out of this call.
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(response)), new DefaultHandler());
		} catch (ParserConfigurationException e) {
			// Wrapped so that callers only have to handle SAX and I/O errors.
			throw new SAXException(e);
		}
	}
}
