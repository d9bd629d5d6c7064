/*
 * Breaks a text into lines of at most width characters, at blanks where it can.
 */
package unnamed;

public final class TextWrapper {

	private TextWrapper() {
	}

	public static String wrap(String text, int width, String newline) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int lineLength = 0;
		for (String word : text.split(" ")) {
			if (lineLength > 0 && lineLength + 1 + word.length() > width) {
				sb.append(newline);
				lineLength = 0;
			} else if (lineLength > 0) {
				sb.append(' ');
				lineLength++;
			}
			sb.append(word);
			lineLength += word.length();
		}
		return sb.toString();
	}
}
