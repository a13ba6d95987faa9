/*
 * Manages tracer jars, meaning files named "valvadex.kube.node-*.jar", in the folder that holds
 * the agent jar. It lists them in name order and deletes any that is not the running one. A new
 * jar is received in chunks written to "<name>.tmp" through save, starting at position 0. done
 * then renames the temp file into place, but only when its length and CRC match the expected
 * values.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.TreeSet;

import valvadex.agent.boot.AgentBoot;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

public class HomeUtil {

	/**
	 * The TreeSet removes duplicates and returns the names sorted.
	 */
	public static String[] getTraceJarFiles() {
		TreeSet<String> out = new TreeSet<String>();
		
		File homeDir = new File(home);
		File[] files = homeDir.listFiles();
		
		for(File file : files) {
			if(file.getName().startsWith("valvadex.kube.node-") && file.getName().endsWith(".jar"))
				out.add(file.getName());
		}
		
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Both fields are set during class initialization, before any static method here can run.
	 */
	private static String home = JarUtil.getJarLocation(AgentBoot.class);
	private static String currentName = JarUtil.getJarFileName(AgentBoot.class);

	public static boolean delete(String tracer) {

		if (isCurrentTracer(tracer)) {
			throw new RuntimeException("can not delete the activated tracer");
		}
		if (!isTracer(tracer))
			return false;
		return new File(home, tracer).delete();
	}

	/**
	 * Treated as current when the running jar name is unknown or contains the given name, so
	 * delete refuses in either case.
	 */
	private static boolean isCurrentTracer(String tracer) {
		return currentName == null || currentName.indexOf(tracer) >= 0;
	}

	public static void save(String file, long pos, byte[] data) {
		if (isTracer(file) == false) {
			return;
		}
		File f = new File(home, file + ".tmp");
		// Position 0 starts a fresh temp file, and any other chunk must start no later than the
		// current end. E.g. with 4096 bytes written, a chunk at 4096 appends, a chunk at 8192 is
		// dropped and one at 0 restarts the file.
		if (pos == 0) {
			if (f.exists()) {
				f.delete();
			}
		} else {
			if (f.length() < pos) {
				return;
			}
		}
		// append
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "rw");
			raf.seek(pos);
			raf.write(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			FileUtil.close(raf);
		}
	}

	public static void done(String file, long size, int crc32) {
		if (isCurrentTracer(file)) {
			return;
		}
		File f = new File(home, file + ".tmp");
		if (f.length() != size)
			return;
		int fcrc = FileUtil.getCrc(f);
		// A computed CRC of 0 is never accepted, even when it equals the expected value.
		if (fcrc == 0 || fcrc != crc32)
			return;
		// rename
		f.renameTo(new File(home, file));
	}

	private static boolean isTracer(String file) {
		return (file.startsWith("valvadex.kube.node-") && file.endsWith(".jar"));
	}
}
