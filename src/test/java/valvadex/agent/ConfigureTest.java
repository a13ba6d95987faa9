/*
 * Checks hot reload of the file named by the system property valvadex.config, which the test run
 * must point at a writable file that the test overwrites.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ConfigureTest {
	/**
	 * Polls up to 100 times 100 ms, which is 10 s and covers several of the reader's 2-second
	 * cycles.
	 */
	static void waitForPcode(long pcode) throws InterruptedException {
		for (int i = 0; i < 100 && SecurityMaster.getInstance().PCODE != pcode; i++)
			Thread.sleep(100);
		assertEquals(pcode, SecurityMaster.getInstance().PCODE);
	}

	@Test
	public void settingsAreReadAgainWhenTheFileChanges() throws Exception {
		Configure conf = Configure.getInstance();
		conf.waitForInit();
		Path file = Paths.get(System.getProperty("valvadex.config"));
		// This write is 39 bytes and the next is 29, so the length check sees each change even if
		// the modification time is unchanged.
		Files.write(file, "collect_foreign_project=false\npcode=77\n".getBytes());
		waitForPcode(77);
		assertFalse(conf.collect_foreign_project);

		// A key that is gone takes its default again.
		Files.write(file, "collect_foreign_project=true\n".getBytes());
		waitForPcode(0);
		assertTrue(conf.collect_foreign_project);
	}
}
