/*
 * A named logger with a level, a list of appenders, a parent and a stack of context strings. An
 * event passes when its level's value is not above the logger's and it is not OFF; each appender
 * then gets it with a new LogContext and the context stack. getDefault, which getRootLogger also
 * returns, logs at INFO to logs/stdout-<date>.log; copy gives a logger whose context can change
 * without touching the original's.
 */
package unnamed;

import java.util.Stack;

public class AppLogger{

	public static final String encoding = "UTF-8";

	public AppLogger(String className, LogLevel level, LogAppender appender){
		this.className = className;
		this.level = level;
		appenders = new LogAppender[]{appender};
	}

	public AppLogger(){
		this(null, LogLevel.getDefault(), null);
		appenders = new LogAppender[0];
	}

	public static AppLogger getDefault(){
		return defaultLogger;
	}

	public static AppLogger getRootLogger(){
		return defaultLogger;
	}

	public AppLogger getParent(){
		return parent != null ? parent : this;
	}

	public AppLogger copy(){
		AppLogger copy = new AppLogger(className, level, null);
		copy.appenders = appenders;
		copy.parent = parent;
		copy.context.addAll(context);
		return copy;
	}

	public void addContext(String text){
		context.push(text);
	}

	public void resetContext(){
		context.clear();
	}

	public Object getContext(){
		return context;
	}

	public LogLevel getLevel(){
		return level;
	}

	public void setLevel(LogLevel level){
		this.level = level;
	}

	public boolean isEnabled(){
		return level != LogLevel.OFF;
	}

	public boolean isFinestEnabled(){
		return passes(LogLevel.FINEST);
	}

	public void log(LogLevel logLevel, long time, Object message, Throwable throwable){
		if (!passes(logLevel))
			return;
		for (int i = 0; i < appenders.length; i++)
			appenders[i].append(logLevel, new LogContext(), time, context, message, throwable);
	}

	public void log(LogLevel logLevel, Object message){
		log(logLevel, -1L, message, null);
	}

	public void log(LogLevel logLevel, Object message, Throwable throwable){
		log(logLevel, -1L, message, throwable);
	}

	public void log(String message){
		log(LogLevel.INFO, -1L, message, null);
	}

	public void log(String message, Throwable throwable){
		log(LogLevel.SEVERE, -1L, message, throwable);
	}

	public void error(String message){
		log(LogLevel.SEVERE, -1L, message, null);
	}

	public void error(String message, Throwable throwable){
		log(LogLevel.SEVERE, -1L, message, throwable);
	}

	public void debug(String message){
		log(LogLevel.DEBUG, -1L, message, null);
	}

	public void finest(String message){
		log(LogLevel.FINEST, -1L, message, null);
	}

	public void logObject(Object obj){
		log(LogLevel.INFO, -1L, obj, null);
	}

	private boolean passes(LogLevel logLevel){
		return logLevel.getValue() <= level.getValue() && logLevel != LogLevel.OFF;
	}

	private static final AppLogger defaultLogger = new AppLogger(AppLogger.class.getName(), LogLevel.INFO, new DailyFileLogAppender());
	protected LogAppender[] appenders;
	private final String className;
	private LogLevel level;
	private AppLogger parent;
	private final Stack context = new Stack();
}
