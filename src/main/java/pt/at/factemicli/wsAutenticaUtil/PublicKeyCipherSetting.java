/*
 * Holds the RSA cipher transformation with PKCS#1 padding, returned by getValue.
 */
package pt.at.factemicli.wsAutenticaUtil;

enum PublicKeyCipherSetting {
	CIPHER_ALGORITHM("RSA/ECB/PKCS1Padding");

	private String value;

	private PublicKeyCipherSetting(String value) {
		this.value = value;
	}

	public final String getValue() {
		return value;
	}
}
