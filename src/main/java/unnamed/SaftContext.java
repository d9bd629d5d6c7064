/*
 * Holds the configuration of the running SAF-T operation (issuer, period, validation level,
 * end point, ...) and makes the validator and the sender that work with it.
 */
package unnamed;

import java.util.Map;

public final class SaftContext {
	private static SaftContext instance;

	private final Map<String, String> config;

	private SaftContext(Map<String, String> config) {
		this.config = config;
	}

	/* Keeps the map itself: later additions to it are seen by getConfig. */
	public static synchronized void initialize(Map<String, String> config) {
		instance = new SaftContext(config);
	}

	public static synchronized SaftContext getInstance() {
		return instance;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public SaftValidator createValidator(Map<String, String> config, String version, boolean sendMode) {
		return new SaftValidator(config, version, sendMode);
	}

	public SaftSender createSender() {
		return new SaftSender();
	}
}
