/*
 * A ThreadLocal whose initialValue gives each thread its own new ArrayList, on first get or after
 * remove.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

final class ArrayListThreadLocal extends ThreadLocal{

	ArrayListThreadLocal(){
	}

	private static List createList(){
		return new ArrayList();
	}

	@Override
	protected final Object initialValue(){
		return new ArrayList();
	}
}
