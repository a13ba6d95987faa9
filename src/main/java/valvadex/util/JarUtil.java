/*
 * Finds where a class's jar or classes folder sits on disk.
 */
package valvadex.util;

import java.io.File;

public class JarUtil {
	/**
	 * The jar, or classes folder, that the class was loaded from; null when unknown.
	 */
	private static File getJar(Class<?> c) {
		try {
			// Any failure, such as a missing code source or an unconvertible URL, yields null.
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			return null;
		}
	}

	public static String getJarLocation(Class<?> c) {
		File jar = getJar(c);
		// The parent folder: home/agent.jar gives home, and a classes folder gives the folder
		// above it.
		return jar == null ? null : jar.getAbsoluteFile().getParent();
	}

	public static String getJarFileName(Class<?> c) {
		File jar = getJar(c);
		return jar == null ? null : jar.getName();
	}
}
