/*
 * The start of the command-line client: reads the switches into the parameters map, then runs a
 * SaftBatchProcessor. Exits 0 when the operation ran (its answer, with its code, is printed), 1 on a
 * missing or unknown switch (after the usage) or on an error.
 */
package pt.at.factemicli.cmdProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import unnamed.CliListener;

public final class CmdClient {
	private static final String USAGE = "Utiliza\u00e7\u00e3o: java pt.at.factemicli.cmdProcessor.CmdClient -op validar|enviar -i <ficheiro SAF-T> -a <ano> -m <m\u00eas>\n"
			+ "  [-n <NIF[/subutilizador]> -p <senha>]  obrigat\u00f3rios para enviar\n"
			+ "  [-o <ficheiro de resposta>] [-c <ficheiro resumido>] [-ep <endere\u00e7o do servidor>]\n"
			+ "  [-nv <n\u00edvel de valida\u00e7\u00e3o>] [-t]  (-t: envio de teste)";

	private CmdClient() {
	}

	public static void main(String[] args) {
		System.exit(run(args));
	}

	/** Runs the operation that the switches ask for and returns the exit code. */
	static int run(String[] args) {
		Map<Parameter, String> params = readParameters(args);
		if (params == null) {
			System.out.println(USAGE);
			return 1;
		}
		try {
			new SaftBatchProcessor(params, new CliListener()).process();
		} catch (Exception e) {
			System.out.println(e.getMessage() != null ? e.getMessage() : e.toString());
			return 1;
		}
		return 0;
	}

	/** The switches as a map, or null when one is unknown, lacks its value or is missing. */
	static Map<Parameter, String> readParameters(String[] args) {
		Map<Parameter, String> params = new EnumMap<Parameter, String>(Parameter.class);
		for (int i = 0; i < args.length; i++) {
			Parameter parameter = Parameter.fromOption(args[i]);
			if (parameter == Parameter.TESTE) {
				params.put(parameter, "true");
			} else if (parameter == null || ++i == args.length) {
				return null;
			} else {
				params.put(parameter, args[i]);
			}
		}
		Operation operation;
		try {
			operation = Operation.fromValue(params.get(Parameter.OPERACAO));
		} catch (IllegalArgumentException e) {
			return null;
		}
		List<Parameter> required = new ArrayList<Parameter>(Arrays.asList(Parameter.FILE_INPUT, Parameter.ANO, Parameter.MES));
		if (operation == Operation.ENVIAR) {
			required.addAll(Arrays.asList(Parameter.NIF, Parameter.PASSWORD));
		}
		return params.keySet().containsAll(required) ? params : null;
	}
}
