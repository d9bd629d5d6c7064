/*
 * Tests that FileModificationWatcher calls onChange once the file it watches gets a newer time.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileModificationWatcherTest {

	@Test
	void aTouchedFileCallsOnChange(@TempDir File dir) throws Exception {
		new File("logs").mkdirs();
		File file = new File(dir, "settings.properties");
		file.createNewFile();
		file.setLastModified(1000000L);
		final int[] changes = new int[1];
		FileModificationWatcher watcher = new FileModificationWatcher(file, true) {
			protected void onChange() {
				changes[0]++;
			}
		};
		file.setLastModified(2000000L);
		watcher.start();
		while (watcher.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		// interrupting ends the sleep, and the loop checks the file once more before it stops
		watcher.interrupt();
		watcher.join();
		assertEquals(1, changes[0]);
	}
}
