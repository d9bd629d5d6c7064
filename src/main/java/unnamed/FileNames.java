/*
 * Splits a file name into its base name and its extension: "saft.xml" gives "saft" and ".xml".
 */
package unnamed;

public final class FileNames {

	private FileNames() {
	}

	public static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** The extension with its dot, or "" when the name has none. */
	public static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}
}
