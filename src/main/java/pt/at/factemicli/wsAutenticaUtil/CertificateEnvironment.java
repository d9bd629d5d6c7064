/*
 * Maps the one-letter environment codes P and T to a certificate alias and a display label for
 * each environment.
 */
package pt.at.factemicli.wsAutenticaUtil;

public enum CertificateEnvironment {
	PROD("P", "sapubkey.prod", "Produção"), TESTES("T", "sapubkey.testes", "Testes");

	private final String code, certificateAlias, displayName;

	private CertificateEnvironment(String code, String certificateAlias, String displayName) {
		this.code = code;
		this.certificateAlias = certificateAlias;
		this.displayName = displayName;
	}

	public final String getCertificateAlias() {
		return certificateAlias;
	}

	private String getDisplayName() {
		return displayName;
	}

	/**
	 * Searches the constants in order; an unknown or null code matches nothing and throws
	 * IllegalArgumentException.
	 */
	private static CertificateEnvironment fromCode(String code) {
		for (CertificateEnvironment certificate : CertificateEnvironment.values()) {
			if (certificate.code.equals(code)) {
				return certificate;
			}
		}
		throw new IllegalArgumentException("certificado inexistente não validado.");
	}
}
