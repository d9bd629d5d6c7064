/*
 * Looks at the start of a SAF-T file without reading it whole: its AuditFileVersion, whether it
 * is the summary form, and the SaftVersion these make.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class SaftFileInspector {

	private SaftFileInspector() {
	}

	/* The text of Header/AuditFileVersion, or null when the Header has none. */
	public static String readAuditFileVersion(File file) throws IOException, XMLStreamException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		XMLStreamReader reader = null;
		try {
			reader = newInputFactory().createXMLStreamReader(in);
			int depth = 0;
			boolean inHeader = false;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					depth++;
					String name = reader.getLocalName();
					if (depth == 2) {
						if (!"Header".equals(name)) {
							return null;
						}
						inHeader = true;
					} else if (depth == 3 && inHeader && "AuditFileVersion".equals(name)) {
						return reader.getElementText().trim();
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					depth--;
					if (depth == 1 && inHeader) {
						return null;
					}
				}
			}
			return null;
		} finally {
			close(reader, in);
		}
	}

	/* True when the root element is the summary's, false for an AuditFile. */
	public static boolean isCompressed(File file) throws IOException, XMLStreamException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		XMLStreamReader reader = null;
		try {
			reader = newInputFactory().createXMLStreamReader(in);
			reader.nextTag();
			return SaftVersion.SUMMARY_ROOT.equals(reader.getLocalName());
		} finally {
			close(reader, in);
		}
	}

	public static SaftVersion resolveVersion(boolean compressed, String version) throws SaftSchemaException {
		SaftVersion resolved = SaftVersion.of(compressed, version);
		if (version == null) {
			throw new SaftSchemaException("O ficheiro SAF-T n\u00e3o indica a sua vers\u00e3o (Header/AuditFileVersion).");
		}
		if (resolved == null) {
			throw new SaftSchemaException(MessageFormat.format(
					"Vers\u00e3o do ficheiro SAF-T desconhecida: {0}.", version));
		}
		return resolved;
	}

	/* A namespace-aware stream reader factory that joins adjacent text. */
	static XMLInputFactory newInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		return factory;
	}

	static void close(XMLStreamReader reader, InputStream in) throws IOException {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (XMLStreamException ignore) {
			// the stream below is closed anyway
		} finally {
			in.close();
		}
	}
}
