/*
 * Schema failure raised as a SAXException, so callers handle it alongside XML parse errors.
 */
package unnamed;

import org.xml.sax.SAXException;

public class SaftSchemaException extends SAXException {

	public SaftSchemaException(String message) {
		super(message);
	}
}
