/*
 * Small string helpers of the command-line client.
 */
package unnamed;

public final class StringUtil {

	private StringUtil() {
	}

	/** True for null, "" and, when trim is set, text of blanks only. */
	public static boolean isEmpty(String s, boolean trim) {
		return s == null || (trim ? s.trim() : s).isEmpty();
	}

	/** Pads s on the left with zeros up to n characters: padLeft("3", 2) is "03". */
	public static String padLeft(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < n; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}
}
