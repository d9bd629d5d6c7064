/*
 * What the client says when a file's declared totals differ from the calculated ones, and until
 * when (totals.confirmationDeadline) a file without strict totals may still be sent after confirming.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TotalsWarnings {

	private TotalsWarnings() {
	}

	public static Date getConfirmationDeadline() throws ParseException {
		PropertiesFile properties = PropertiesFile.load("factemicli.properties",
				TotalsWarnings.class.getClassLoader().getResourceAsStream("properties/factemicli.properties"));
		return new SimpleDateFormat("yyyy-MM-dd").parse(properties.getProperty("totals.confirmationDeadline"));
	}

	public static String getInvoicesMessage(boolean strict) {
		return "Os totais de controlo declarados no ficheiro n\u00e3o coincidem com os totais calculados"
				+ (strict ? ": o ficheiro n\u00e3o pode ser enviado." : ".");
	}

	public static String getPaymentsMessage(boolean strict) {
		return strict ? "Corrija os totais do ficheiro e volte a submet\u00ea-lo."
				: "Pretende continuar? (S/N)";
	}
}
