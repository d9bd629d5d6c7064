/*
 * What the client is asked to do: validate a SAF-T file, or validate and send it.
 */
package pt.at.factemicli.cmdProcessor;

public enum Operation {
	VALIDAR("validar", "Valida\u00e7\u00e3o"), ENVIAR("enviar", "Envio");

	private final String value;
	private final String description;

	private Operation(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public static Operation fromValue(String value) {
		for (Operation operation : values()) {
			if (operation.value.equalsIgnoreCase(value)) {
				return operation;
			}
		}
		throw new IllegalArgumentException("Opera\u00e7\u00e3o desconhecida: " + value);
	}
}
