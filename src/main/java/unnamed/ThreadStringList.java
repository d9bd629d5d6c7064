/*
 * Collects strings per thread in an ArrayList supplied by ArrayListThreadLocal; clearStrings drops
 * the thread's list, so the next access starts empty.
 */
package unnamed;

import java.util.List;

public final class ThreadStringList{

	public static void clearStrings(){
		contextStrings.remove();
	}

	public static void addString(String str){
		((List) contextStrings.get()).add(str);
	}

	private static String getString(int index){
		return (String) ((List) contextStrings.get()).get(index);
	}

	public static List getStrings(){
		return (List) contextStrings.get();
	}

	private static final ArrayListThreadLocal contextStrings = new ArrayListThreadLocal();
}
