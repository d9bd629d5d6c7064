/*
 * Supplies the names CryptoUtil joins into the transformation AES/ECB/PKCS5Padding.
 */
package pt.at.factemicli.wsAutenticaUtil;

enum CipherSetting {
	CIPHER_ALGORITHM("AES"), CIPHER_MODE("ECB"), CIPHER_PADDING("PKCS5Padding");

	private String value;

	private CipherSetting(String value) {
		this.value = value;
	}

	public final String getValue() {
		return value;
	}
}
