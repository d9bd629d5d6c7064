/*
 * Static helpers for two kinds of encryption. generateAesKey makes a random 128-bit AES key;
 * encryptAes and encryptAesText encrypt with such a key in AES/ECB/PKCS5Padding. encryptRsa
 * encrypts bytes under a public key that loadPublicKey reads from a keystore on the classpath. The
 * private decrypt methods reverse the matching encrypt method with the same settings. Each call
 * builds its own Cipher, so calls share no state.
 */
package pt.at.factemicli.wsAutenticaUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

	private CryptoUtil() {

	}

	public static Key loadPublicKey(String path, String keyStorePassword, String keyEntryAlias) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore;
		Key key;
		// The keystore type comes from KeyStoreSetting, and the file is read as a classpath
		// resource, not from the file system.
		keyStore = KeyStore.getInstance(KeyStoreSetting.KEYSTORE_TYPE.getValue());
		InputStream in = CryptoUtil.class.getClassLoader().getResourceAsStream(path);
		keyStore.load(in, keyStorePassword.toCharArray());
		// An alias with no certificate entry makes getCertificate return null, so this line throws
		// NullPointerException.
		key = keyStore.getCertificate(keyEntryAlias).getPublicKey();
		in.close();
		return key;
	}

	public static byte[] encryptRsa(PublicKey publicKey, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] encryptedData;
		// All of data is encrypted in one doFinal call with the algorithm named by
		// PublicKeyCipherSetting.
		Cipher cipher = Cipher.getInstance(PublicKeyCipherSetting.CIPHER_ALGORITHM.getValue());

		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		encryptedData = cipher.doFinal(data);

		return encryptedData;
	}

	private static byte[] decryptRsa(PrivateKey privateKey, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] decryptedData;
		Cipher cipher = Cipher.getInstance(PublicKeyCipherSetting.CIPHER_ALGORITHM.getValue());

		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		decryptedData = cipher.doFinal(data);

		return decryptedData;
	}

	/**
	 * Text is encoded as UTF-8 before encryption, and decryptAesText decodes with UTF-8 as well,
	 * so the pair round-trips any string.
	 */
	public static byte[] encryptAesText(byte[] key, String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] encryptedData;
		Cipher cipher = Cipher.getInstance(CipherSetting.CIPHER_ALGORITHM.getValue() + "/" + CipherSetting.CIPHER_MODE.getValue() + "/" + CipherSetting.CIPHER_PADDING.getValue());
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, CipherSetting.CIPHER_ALGORITHM.getValue());
		// The key must be 16, 24 or 32 bytes or init throws InvalidKeyException; ECB takes no IV,
		// so the key alone is enough to decrypt.
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		encryptedData = cipher.doFinal(data.getBytes("UTF-8"));

		return encryptedData;
	}

	public static byte[] encryptAes(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] encryptedData;
		Cipher cipher = Cipher.getInstance(CipherSetting.CIPHER_ALGORITHM.getValue() + "/" + CipherSetting.CIPHER_MODE.getValue() + "/" + CipherSetting.CIPHER_PADDING.getValue());
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, CipherSetting.CIPHER_ALGORITHM.getValue());
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		// PKCS5 padding rounds the output up to the next 16-byte block: 5 bytes give 16, and 16
		// bytes give 32.
		encryptedData = cipher.doFinal(data);

		return encryptedData;
	}

	private static String decryptAesText(byte[] key, byte[] data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] decryptedData;
		Cipher cipher = Cipher.getInstance(CipherSetting.CIPHER_ALGORITHM.getValue() + "/" + CipherSetting.CIPHER_MODE.getValue() + "/" + CipherSetting.CIPHER_PADDING.getValue());
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, CipherSetting.CIPHER_ALGORITHM.getValue());
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		// A wrong key or damaged data usually fails the padding check and throws
		// BadPaddingException.
		decryptedData = cipher.doFinal(data);

		return new String(decryptedData, "UTF-8");
	}

	private static byte[] decryptAes(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] decryptedData;
		Cipher cipher = Cipher.getInstance(CipherSetting.CIPHER_ALGORITHM.getValue() + "/" + CipherSetting.CIPHER_MODE.getValue() + "/" + CipherSetting.CIPHER_PADDING.getValue());
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, CipherSetting.CIPHER_ALGORITHM.getValue());
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		decryptedData = cipher.doFinal(data);

		return decryptedData;
	}

	public static byte[] generateAesKey() throws NoSuchAlgorithmException {
		byte[] aesKey;
		KeyGenerator keyGen = KeyGenerator.getInstance(CipherSetting.CIPHER_ALGORITHM.getValue());
		// 128 bits gives a 16-byte key, which encryptAes and encryptAesText accept as is.
		keyGen.init(128);
		SecretKey secretKey = keyGen.generateKey();
		aesKey = secretKey.getEncoded();
		return aesKey;
	}
}
