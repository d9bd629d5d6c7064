/*
 * Holds the platform line separator, read once when the class loads.
 */
package unnamed;

public final class Constants {

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private Constants() {
	}
}
