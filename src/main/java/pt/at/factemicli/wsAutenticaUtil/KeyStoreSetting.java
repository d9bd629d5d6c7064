/*
 * Holds the keystore type name "PKCS12", returned by getValue.
 */
package pt.at.factemicli.wsAutenticaUtil;

enum KeyStoreSetting {
	KEYSTORE_TYPE("PKCS12");

	private String value;

	private KeyStoreSetting(String value) {
		this.value = value;
	}

	public final String getValue() {
		return value;
	}
}
