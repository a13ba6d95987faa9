/*
 * Stream-closing and checksum helpers that report failure as a quiet no-op or as 0.
 */
package valvadex.util;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

public class FileUtil {
	public static void close(Closeable c) {
		try {
			// Null and any exception from close are ignored.
			if (c != null)
				c.close();
		} catch (Exception e) {
		}
	}

	/**
	 * CRC32 of the file's bytes, 0 when it can't be read.
	 */
	public static int getCrc(File f) {
		try {
			CRC32 crc = new CRC32();
			// The whole file is read into memory. The int cast makes CRC values at or above 2^31
			// negative.
			crc.update(Files.readAllBytes(f.toPath()));
			return (int) crc.getValue();
		} catch (Exception e) {
			return 0;
		}
	}
}
