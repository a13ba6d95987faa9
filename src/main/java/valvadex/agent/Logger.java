/*
 * Prints log lines to standard output, each one prefixed with the current local time and the
 * caller's id.
 */
package valvadex.agent;

import java.text.SimpleDateFormat;
import java.util.Date;

import valvadex.agent.util.ExceptionUtil;

public class Logger {
	private static String line(Object id) {
		// A new SimpleDateFormat on every call, so concurrent loggers never share that
		// non-thread-safe formatter.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + id;
	}

	public static void println(Object id, Throwable t) {
		System.out.println(line(id) + " " + ExceptionUtil.getStack(t));
	}

	public static void println(String id, String message) {
		System.out.println(line(id) + " " + message);
	}
}
