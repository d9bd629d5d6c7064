/*
 * A SAF-T (PT) version in one of its two forms: the full AuditFile or the summary this client
 * writes for upload. The version says which sections the file carries and how strict its totals
 * are; the form says which root element the file must have.
 */
package unnamed;

public final class SaftVersion {
	static final String SUMMARY_ROOT = "eFaturaMD";
	static final String AUDIT_FILE_ROOT = "AuditFile";
	static final String NAMESPACE_PREFIX = "urn:OECD:StandardAuditFile-Tax:PT_";

	private static final String[] KNOWN = {"1.01_01", "1.02_01", "1.03_01", "1.04_01"};

	private final String version;
	private final boolean compressed;

	private SaftVersion(String version, boolean compressed) {
		this.version = version;
		this.compressed = compressed;
	}

	/* The known version of that name in that form, or null. */
	static SaftVersion of(boolean compressed, String version) {
		for (String known : KNOWN) {
			if (known.equals(version)) {
				return new SaftVersion(known, compressed);
			}
		}
		return null;
	}

	public String getVersion() {
		return version;
	}

	/* Versions before 1.03_01 carry SalesInvoices only. */
	public boolean isLegacy() {
		return "1.01_01".equals(version) || "1.02_01".equals(version);
	}

	public boolean isStrictTotals() {
		return "1.04_01".equals(version);
	}

	public String getFileSuffix() {
		return "_resumido";
	}

	String getRootElement() {
		return compressed ? SUMMARY_ROOT : AUDIT_FILE_ROOT;
	}

	/* The namespace of the root element: none for the summary. */
	String getNamespace() {
		return compressed ? "" : NAMESPACE_PREFIX + version;
	}
}
