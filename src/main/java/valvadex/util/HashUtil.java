/*
 * Turns names into stable int ids, used as oids.
 */
package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HashUtil {
	/**
	 * CRC32 of the UTF-8 bytes: the same on every JVM and every run.
	 */
	public static int hash(String s) {
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		// The int cast keeps the low 32 bits, so CRCs at or above 2^31 become negative.
		return (int) crc.getValue();
	}
}
