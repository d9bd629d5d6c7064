/*
 * Text helpers for log lines: pad fills a text on the left up to a width, and stackTraceOf gives a
 * throwable's printed stack trace.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class TextUtils{

	public static String pad(String text, char c, int width){
		StringBuilder sb = new StringBuilder();
		for (int i = text.length(); i < width; i++)
			sb.append(c);
		return sb.append(text).toString();
	}

	public static String stackTraceOf(Throwable throwable){
		StringWriter sw = new StringWriter();
		throwable.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
