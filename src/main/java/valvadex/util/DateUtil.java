/*
 * Wall-clock milliseconds since the epoch, straight from System.currentTimeMillis.
 */
package valvadex.util;

public class DateUtil {
	public static long currentTime() {
		return System.currentTimeMillis();
	}
}
