/*
 * Fans each log call out to a list of child loggers, in the order they were added. Level, parent
 * and context queries throw. setLevel does nothing, so each child keeps its own level.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositeLogger extends AppLogger{

	private CompositeLogger(String className, String prefix){
		super(className, LogLevel.ALL, new DailyFileLogAppender(prefix));
	}

	private CompositeLogger(String className, String prefix, boolean gravar_na_hora){
		super(className, LogLevel.ALL, new DailyFileLogAppender(prefix));
		for (int i = 0; i < appenders.length; i++)
			appenders[i].setImmediateFlush(gravar_na_hora);

	}

	public CompositeLogger(){
		// Only this constructor creates the list; the two file-backed constructors leave loggers
		// null.
		loggers = new ArrayList();
	}

	public void addLogger(AppLogger logger){
		loggers.add(logger);
	}

	@Override
	public void log(LogLevel nivel, long time, Object message, Throwable throwable){
		Iterator i;
		AppLogger logger;
		// The update clause calls log after the body fetches the next child. An exception from one
		// child ends the loop, so the children after it miss that event.
		for (i = loggers.iterator(); i.hasNext(); logger.log(nivel, time, message, throwable))
			logger = (AppLogger) i.next();

	}

	private static LogAppender createDefaultAppender(){
		throw new RuntimeException("Not supported");
	}

	@Override
	public LogLevel getLevel(){
		throw new RuntimeException("Not supported");
	}

	@Override
	public AppLogger getParent(){
		throw new RuntimeException("Not supported");
	}

	private static void noop(){}

	@Override
	public void setLevel(LogLevel logLevel){}

	@Override
	public void logObject(Object obj){
		Iterator i;
		AppLogger logger;
		for (i = loggers.iterator(); i.hasNext(); logger.logObject(obj))
			logger = (AppLogger) i.next();

	}

	@Override
	public Object getContext(){
		throw new RuntimeException("Not supported");
	}

	private List loggers;
}
