/*
 * Logs exceptions and messages with a "[DEBUG]" prefix only when debug is on, so otherwise they
 * are silently dropped. It also renders a throwable's stack trace as a string.
 */
package valvadex.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

public class ExceptionUtil {
	public static void ignore(Exception e) {
		if (Configure.getInstance().debug)
			Logger.println("[DEBUG]", e);
	}

	public static void printStackTrace(Exception e) {
		if (Configure.getInstance().debug)
			Logger.println("[DEBUG]", e);
	}

	public static void debug(String msg) {
		if (Configure.getInstance().debug)
			Logger.println("[DEBUG]", msg);
	}

    /**
     * Captures exactly what printStackTrace prints, including any cause chain.
     */
    public static String getStack(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }


}
