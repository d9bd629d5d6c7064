/*
 * Prints the progress of a task every second, through the processor, until it is interrupted.
 */
package pt.at.factemicli.cmdProcessor;

import unnamed.ProgressSource;

final class ProgressReporter implements Runnable {
	private final SaftBatchProcessor processor;
	private final ProgressSource source;
	private final String task;

	ProgressReporter(SaftBatchProcessor processor, ProgressSource source, String task) {
		this.processor = processor;
		this.source = source;
		this.task = task;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Thread.sleep(1000);
				processor.printProgress(source, task);
			}
		} catch (InterruptedException e) {
			// the task is over
		}
	}
}
