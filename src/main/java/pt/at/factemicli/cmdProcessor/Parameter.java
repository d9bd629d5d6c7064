/*
 * The keys of the parameters map that SaftBatchProcessor reads, each with its command-line switch.
 */
package pt.at.factemicli.cmdProcessor;

public enum Parameter {
	OPERACAO("-op"), FILE_INPUT("-i"), FILE_CONVERTED("-c"), FILE_OUTPUT("-o"), END_POINT("-ep"),
	NIVEL_VALIDACAO("-nv"), NIF("-n"), PASSWORD("-p"), ANO("-a"), MES("-m"), TESTE("-t");

	private final String option;

	private Parameter(String option) {
		this.option = option;
	}

	/** The parameter of a switch, or null when there is none. */
	public static Parameter fromOption(String option) {
		for (Parameter parameter : values()) {
			if (parameter.option.equals(option)) {
				return parameter;
			}
		}
		return null;
	}
}
