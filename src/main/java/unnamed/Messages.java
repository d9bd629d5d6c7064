/*
 * The client's answers about the chosen period and the validated file, as MessageFormat patterns.
 */
package unnamed;

import java.text.MessageFormat;

public enum Messages {
	VERSION_NOT_ALLOWED("A vers\u00e3o {0} do SAF-T n\u00e3o \u00e9 aceite para per\u00edodos a partir de julho de 2017."),
	YEAR_NOT_ALLOWED("S\u00f3 \u00e9 poss\u00edvel enviar ficheiros de per\u00edodos a partir de 2014."),
	/**
	 * Takes ten arguments. {0} is the total number of documents. Then come a count, a debit and a
	 * credit for each of invoices, working documents and receipts, in that order. Each amount is
	 * printed with two decimals.
	 */
	VALIDATION_SUMMARY("Ficheiro v\u00e1lido. Total de documentos: {0}\n"
			+ "Faturas: {1} (d\u00e9bito {2,number,0.00}, cr\u00e9dito {3,number,0.00})\n"
			+ "Documentos de confer\u00eancia: {4} (d\u00e9bito {5,number,0.00}, cr\u00e9dito {6,number,0.00})\n"
			+ "Recibos: {7} (d\u00e9bito {8,number,0.00}, cr\u00e9dito {9,number,0.00})");

	private final String pattern;

	private Messages(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Builds a new MessageFormat in the default locale on every call. A pattern index with no
	 * matching argument is printed as the literal "{n}".
	 */
	public String format(Object[] args) {
		return new MessageFormat(pattern).format(args);
	}
}
