/*
 * Builds the credential headers of an upload: Username, and Nonce (a fresh AES key encrypted with
 * the portal's public key), Password, Created and Digest (SHA-256 of created and password), each
 * encrypted with that AES key, all Base64. The public key is read from the keystore resource
 * sapubkey.p12 on the classpath: here the stand-in keystore of stubs/keys.
 */
package pt.at.factemicli.wsAutenticaUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import unnamed.CliListener;

public final class Authenticator {
	private static final String KEYSTORE_RESOURCE = "sapubkey.p12";
	private static final String KEYSTORE_PASSWORD = "factemicli-stub";

	private final CliListener listener;
	private final String nif;
	private final String password;
	private final CertificateEnvironment environment;

	public Authenticator(CliListener listener, String nif, String password, CertificateEnvironment environment) {
		this.listener = listener;
		this.nif = nif;
		this.password = password;
		this.environment = environment;
	}

	public Map<String, String> getHeaders() throws IOException {
		try {
			PublicKey publicKey = (PublicKey) CryptoUtil.loadPublicKey(KEYSTORE_RESOURCE, KEYSTORE_PASSWORD, environment.getCertificateAlias());
			byte[] aesKey = CryptoUtil.generateAesKey();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			String created = format.format(new Date());
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((created + password).getBytes("UTF-8"));

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Username", nif);
			headers.put("Nonce", Base64.getEncoder().encodeToString(CryptoUtil.encryptRsa(publicKey, aesKey)));
			headers.put("Password", Base64.getEncoder().encodeToString(CryptoUtil.encryptAesText(aesKey, password)));
			headers.put("Created", Base64.getEncoder().encodeToString(CryptoUtil.encryptAesText(aesKey, created)));
			headers.put("Digest", Base64.getEncoder().encodeToString(CryptoUtil.encryptAes(aesKey, digest)));
			return headers;
		} catch (Exception e) {
			listener.logError("N\u00e3o foi poss\u00edvel gerar as credenciais: ", e);
			throw new IOException("N\u00e3o foi poss\u00edvel gerar as credenciais de autentica\u00e7\u00e3o.", e);
		}
	}
}
