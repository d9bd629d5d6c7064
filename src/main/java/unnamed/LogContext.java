/*
 * The moment of one log event, taken when it is created: getDay changes with the calendar day,
 * getDateString gives yyyy-MM-dd and toString yyyy-MM-dd HH:mm:ss.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogContext{

	public int getDay(){
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(date));
	}

	public String getDateString(){
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	@Override
	public String toString(){
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	private final Date date = new Date();
}
