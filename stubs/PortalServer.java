// Stand-in for the tax portal, for trying the client locally (JDK only, listens on 127.0.0.1).
// It is not the real service: it answers the three actions the client calls from its options,
// checks the upload credentials against the stand-in keystore in stubs/keys and keeps accepted
// files in a local folder.
//
//   java stubs/PortalServer.java <port> [--blocker V] [--latest V] [--saft-minimum V]
//        [--unavailable "Y1;Y2"] [--store DIR] [--keystore FILE] [--storepass P] [--alias A]
//
// Paths are matched on their end, so "<address>/" + "/versionCheckerNovo.action" works as well.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDateTime;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.*;
import org.xml.sax.helpers.DefaultHandler;

public class PortalServer {

    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    static final String TEXT = "text/plain; charset=ISO-8859-1";
    static final String XML = "text/xml; charset=ISO-8859-1";
    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> ";
    static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static final Map<String, String> OPTS = new LinkedHashMap<>();
    static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    static final ExecutorService POOL = Executors.newCachedThreadPool();
    static PrivateKey privateKey;

    public static void main(String[] args) throws Exception {
        String[] defaults = {"--blocker", "1.0.0", "--latest", "1.0.0", "--saft-minimum", "", "--unavailable", "",
            "--store", "uploads", "--keystore", "stubs/keys/sapubkey.p12", "--storepass", "factemicli-stub",
            "--alias", "sapubkey.testes"};
        for (int i = 0; i < defaults.length; i += 2) {
            OPTS.put(defaults[i], defaults[i + 1]);
        }
        boolean usable = args.length % 2 == 1 && args[0].matches("\\d{1,5}");
        for (int i = 1; usable && i < args.length; i += 2) {
            usable = OPTS.put(args[i], args[i + 1]) != null;
        }
        if (!usable) {
            System.err.println("usage: java stubs/PortalServer.java <port> [--blocker V] [--latest V] [--saft-minimum V]"
                    + " [--unavailable \"Y1;Y2\"] [--store DIR] [--keystore FILE] [--storepass P] [--alias A]");
            System.exit(1);
        }
        char[] storePass = OPTS.get("--storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(OPTS.get("--keystore")), storePass);
        privateKey = (PrivateKey) Objects.requireNonNull(keyStore.getKey(OPTS.get("--alias"), storePass),
                "no private key under alias " + OPTS.get("--alias"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", PortalServer::handle);
        server.setExecutor(POOL);
        server.start();
        ServerSocket front = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
        System.out.println("Portal stand-in on http://127.0.0.1:" + front.getLocalPort() + " " + OPTS);
        while (true) {
            Socket client = front.accept();
            POOL.execute(() -> relay(client, server.getAddress().getPort()));
        }
    }

    // HttpServer takes "//x.action" for an authority with an empty path and finds no context, so
    // the port is a relay: it collapses the leading slashes of the request target, asks for
    // Connection: close (one request per connection) and pipes the rest to the HttpServer.
    static void relay(Socket client, int backPort) {
        try (client; Socket back = new Socket(InetAddress.getLoopbackAddress(), backPort)) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0 && b != '\n'; ) {
                line.write(b);
            }
            String requestLine = line.toString(LATIN1).trim().replaceFirst(" /+", " /");
            OutputStream out = back.getOutputStream();
            out.write((requestLine + "\r\nConnection: close\r\n").getBytes(LATIN1));
            POOL.execute(() -> pipe(in, out));
            pipe(back.getInputStream(), client.getOutputStream());
        } catch (IOException ignored) { // the client went away
        }
    }

    static void pipe(InputStream in, OutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException ignored) { // the exchange is over and the sockets were closed
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String note;
        try {
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && path.endsWith("/versionCheckerNovo.action")) {
                String min = OPTS.get("--saft-minimum");
                note = "versionChecker=" + OPTS.get("--blocker") + ";" + OPTS.get("--latest")
                        + (min.isEmpty() ? "" : ";" + min);
                String form = new String(ex.getRequestBody().readAllBytes(), LATIN1);
                reply(ex, 200, TEXT, note);
                note = "200 [" + form + "] -> " + note;
            } else if (post && path.endsWith("/anosIndisponiveis.action")) {
                ex.getRequestBody().readAllBytes();
                note = "anosIndisponiveis=" + OPTS.get("--unavailable");
                reply(ex, 200, TEXT, note);
                note = "200 " + note;
            } else if (post && path.endsWith("/enviarSaftAppletNovo.action")) {
                note = "200 " + upload(ex);
            } else {
                reply(ex, 404, TEXT, "404 Not Found");
                note = "404";
            }
        } catch (Exception e) {
            note = "500 " + e;
            reply(ex, 500, TEXT, "500 " + e);
        }
        System.out.println(LocalDateTime.now().withNano(0) + " " + ex.getRequestMethod() + " " + path + " " + note);
    }

    /** Checks the credentials and the file; answers the response XML; returns the log note. */
    static String upload(HttpExchange ex) throws Exception {
        Headers h = ex.getRequestHeaders();
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = String.valueOf(h.getFirst("Content-Type"));
        Matcher bm = Pattern.compile("(?i)boundary=(\"?)([^\";]+)\\1").matcher(contentType);
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find()) {
            return fail(ex, -2, "Pedido inv\u00e1lido: esperava-se multipart/form-data.");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null; // the part ficheiro
        String raw = new String(body, LATIN1), delimiter = "\r\n--" + bm.group(2); // one char per byte
        int at = raw.indexOf(delimiter.substring(2)) - 2; // the first delimiter has no CRLF before it
        while (at >= -2 && !raw.startsWith("--", at + delimiter.length())) {
            int headEnd = raw.indexOf("\r\n\r\n", at + delimiter.length());
            int next = headEnd < 0 ? -1 : raw.indexOf(delimiter, headEnd + 4);
            if (next < 0) {
                return fail(ex, -2, "Pedido inv\u00e1lido: corpo multipart mal formado.");
            }
            String head = raw.substring(at + delimiter.length(), headEnd);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
            Matcher fn = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            byte[] content = raw.substring(headEnd + 4, next).getBytes(LATIN1);
            String partName = name.find() ? name.group(1) : "";
            if ("ficheiro".equals(partName)) {
                fileName = fn.find() ? fn.group(1) : "ficheiro.xml";
                file = content;
            } else if (!partName.isEmpty()) {
                fields.put(partName, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        String who = "Username=" + h.getFirst("Username") + " OrigemUpload=" + h.getFirst("OrigemUpload")
                + " fields=" + fields;
        String denied = checkCredentials(h);
        if (denied != null) {
            return fail(ex, -9, denied) + " " + who;
        }
        if (file == null) {
            return fail(ex, -2, "Pedido inv\u00e1lido: falta o ficheiro (parte ficheiro).") + " " + who;
        }
        long invoices;
        try {
            invoices = countInvoices(file);
        } catch (SAXException e) {
            return fail(ex, -3, "O ficheiro n\u00e3o \u00e9 um XML v\u00e1lido: " + e.getMessage()) + " " + who;
        }
        boolean test = h.containsKey("UploadTeste"); // its value is not looked at
        long id = IDS.incrementAndGet();
        String stored = id + "_" + fileName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (!test) {
            Files.write(Files.createDirectories(Paths.get(OPTS.get("--store"))).resolve(stored), file);
        }
        reply(ex, 200, XML, XML_HEAD + "<response code=\"200\"><nomeFicheiro>"
                + escape(stored) + "</nomeFicheiro><idFicheiro>" + id + "</idFicheiro><totalFaturas>" + invoices
                + "</totalFaturas></response>");
        return "code=200 " + (test ? "UploadTeste, not stored" : "stored " + stored) + " (" + file.length
                + " bytes, " + invoices + " Invoice) " + who;
    }

    /** Null when the headers check out, else the message for the answer. */
    static String checkCredentials(Headers h) {
        for (String header : List.of("Username", "Nonce", "Password", "Created", "Digest")) {
            if (h.getFirst(header) == null || h.getFirst(header).isBlank()) {
                return "Falha na autentica\u00e7\u00e3o: falta o cabe\u00e7alho " + header + ".";
            }
        }
        String password, created;
        byte[] digest, expected;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            SecretKeySpec key = new SecretKeySpec(rsa.doFinal(b64(h.getFirst("Nonce"))), "AES");
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, key);
            password = new String(aes.doFinal(b64(h.getFirst("Password"))), StandardCharsets.UTF_8);
            created = new String(aes.doFinal(b64(h.getFirst("Created"))), StandardCharsets.UTF_8);
            digest = aes.doFinal(b64(h.getFirst("Digest")));
            expected = MessageDigest.getInstance("SHA-256")
                    .digest((created + password).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "Falha na autentica\u00e7\u00e3o: credenciais ileg\u00edveis (" + e.getClass().getSimpleName() + ").";
        }
        if (password.isEmpty()) {
            return "Falha na autentica\u00e7\u00e3o: a senha est\u00e1 vazia.";
        }
        try {
            LocalDateTime.parse(created, CREATED);
        } catch (DateTimeParseException e) {
            return "Falha na autentica\u00e7\u00e3o: data de cria\u00e7\u00e3o (Created) inv\u00e1lida.";
        }
        if (!MessageDigest.isEqual(expected, digest)) {
            return "Falha na autentica\u00e7\u00e3o: o resumo (Digest) n\u00e3o confere.";
        }
        return null;
    }

    static long countInvoices(byte[] file) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        long[] count = {0};
        factory.newSAXParser().parse(new ByteArrayInputStream(file), new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if ("Invoice".equals(localName)) {
                    count[0]++;
                }
            }
        });
        return count[0];
    }

    static String fail(HttpExchange ex, int code, String message) throws IOException {
        reply(ex, 200, XML, XML_HEAD + "<response code=\"" + code
                + "\"><errors><error>" + escape(message) + "</error></errors></response>");
        return "code=" + code + " " + message;
    }

    static void reply(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(LATIN1);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static byte[] b64(String text) {
        return Base64.getMimeDecoder().decode(text.trim());
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
