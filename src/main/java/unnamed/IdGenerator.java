/*
 * Hands out the numbers of one counter shared by the whole process, starting at 1.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class IdGenerator{

	public static long nextId(){
		return counter.incrementAndGet();
	}

	private static final AtomicLong counter = new AtomicLong();
}
