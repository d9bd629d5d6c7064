/*
 * Settings read from a properties stream, such as properties/factemicli.properties on the classpath.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class PropertiesFile {
	private final Properties properties = new Properties();

	private PropertiesFile() {
	}

	/** Reads the stream; name only names the file when the stream is missing or unreadable. */
	public static PropertiesFile load(String name, InputStream stream) {
		if (stream == null) {
			throw new IllegalStateException("Ficheiro de propriedades n\u00e3o encontrado: " + name);
		}
		PropertiesFile file = new PropertiesFile();
		try {
			try {
				file.properties.load(stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Erro ao ler " + name, e);
		}
		return file;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
