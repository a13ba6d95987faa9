/*
 * Integration test of HomeUtil run from a copy of the packaged jar in a temporary folder. Loading
 * the copy through a URLClassLoader with no parent makes that copy the class's code source, so the
 * files it handles sit next to it. The methods are called by reflection because the loaded class
 * is not the test classpath's HomeUtil, whose name alone is used. The test needs the packaged jar
 * in target.
 */
package valvadex.agent.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;

/** Runs HomeUtil from the built jar, copied into a folder of its own. */
public class HomeUtilIT {
	@Test
	public void newJarIsSavedInChunksAndDoneOnlyWithTheRightCrc() throws Exception {
		// Takes the first match in target; the array access throws if packaging produced no jar.
		File built = new File("target").listFiles((dir, name) -> name.startsWith("valvadex.kube.node-") && name.endsWith(".jar"))[0];
		File home = Files.createTempDirectory("agent-home").toFile();
		Files.copy(built.toPath(), new File(home, built.getName()).toPath());
		URL jar = new File(home, built.getName()).toURI().toURL();
		// The null parent keeps the test classpath's copy of HomeUtil from being used instead of
		// the jar's.
		Class<?> homeUtil = new URLClassLoader(new URL[] { jar }, null).loadClass(HomeUtil.class.getName());
		Method save = homeUtil.getMethod("save", String.class, long.class, byte[].class);
		Method done = homeUtil.getMethod("done", String.class, long.class, int.class);
		Method delete = homeUtil.getMethod("delete", String.class);

		// 14 bytes, saved as chunks of 5 and 9 at offsets 0 and 5.
		byte[] data = "the next agent".getBytes();
		CRC32 crc = new CRC32();
		crc.update(data);
		save.invoke(null, "valvadex.kube.node-2.jar", 0L, Arrays.copyOf(data, 5));
		save.invoke(null, "valvadex.kube.node-2.jar", 5L, Arrays.copyOfRange(data, 5, data.length));
		// The right length and CRC, so node-2 is expected to be completed.
		done.invoke(null, "valvadex.kube.node-2.jar", (long) data.length, (int) crc.getValue());
		save.invoke(null, "valvadex.kube.node-3.jar", 0L, data);
		// The CRC is off by one, so node-3 is expected to stay a .tmp file.
		done.invoke(null, "valvadex.kube.node-3.jar", (long) data.length, (int) crc.getValue() + 1);

		assertArrayEquals(data, Files.readAllBytes(new File(home, "valvadex.kube.node-2.jar").toPath()));
		assertTrue(new File(home, "valvadex.kube.node-3.jar.tmp").exists());
		// Expects the running jar and node-2, in that order, with the .tmp file not listed.
		assertArrayEquals(new String[] { built.getName(), "valvadex.kube.node-2.jar" }, (String[]) homeUtil.getMethod("getTraceJarFiles").invoke(null));
		try {
			// Deleting the jar the class runs from must throw, which reflection wraps in
			// InvocationTargetException.
			delete.invoke(null, built.getName());
			fail("the running jar was deleted");
		} catch (InvocationTargetException expected) {
		}
		// Any other jar is expected to be deleted, with true returned.
		assertTrue((Boolean) delete.invoke(null, "valvadex.kube.node-2.jar"));
		assertFalse(new File(home, "valvadex.kube.node-2.jar").exists());
	}
}
