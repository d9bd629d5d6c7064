/*
 * Measures the milliseconds between start and stop.
 */
package unnamed;

public final class ElapsedTimer {
	private long startMillis;
	private long stopMillis;

	public void start() {
		startMillis = System.currentTimeMillis();
	}

	public void stop() {
		stopMillis = System.currentTimeMillis();
	}

	public long getElapsed() {
		return stopMillis - startMillis;
	}
}
