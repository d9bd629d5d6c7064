/*
 * The levels of a log entry or of a logger, from OFF to ALL. getValue rises with verbosity, OFF
 * lowest and DEBUG equal to FINE: an entry passes a logger when its value is not above the
 * logger's and the entry is not OFF.
 */
package unnamed;

public enum LogLevel{

	OFF(0), SEVERE(1), WARNING(2), INFO(3), CONFIG(4), FINE(5), DEBUG(5), FINER(6), FINEST(7), ALL(8);

	private LogLevel(int value){
		this.value = value;
	}

	public int getValue(){
		return value;
	}

	public static LogLevel getDefault(){
		return INFO;
	}

	private final int value;
}
