/*
 * Tests agent helpers against the shared Configure singleton. Each test that changes a setting
 * calls waitForInit first, so the reader thread's first pass can't undo the change. The debug test
 * restores what it changed in a finally block. The inputs are real: /proc/self/cgroup, local HTTP
 * servers and a temporary directory.
 */
package valvadex.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import valvadex.agent.Configure;
import valvadex.agent.tools.KubeUtil;
import valvadex.lang.pack.ParamPack;
import valvadex.util.HashUtil;

public class AgentUtilTest {
	/**
	 * An instance field, but the same singleton in every test.
	 */
	Configure conf = Configure.getInstance();

	@Test
	public void kubeUtilReadsTheContainerIdFromTheCgroupFile() throws Exception {
		// Needs a Linux /proc. A line like "0::/kubepods/abc" is expected to give the id "abc".
		String line = Files.readAllLines(Paths.get("/proc/self/cgroup")).get(0);
		KubeUtil.loadContainerId();
		assertEquals(line.substring(line.lastIndexOf('/') + 1), KubeUtil.container_id);
		assertEquals(HashUtil.hash(KubeUtil.container_id), KubeUtil.container_hash);
	}

	@Test
	public void cgroupV2HelperKeepsAtMostMaxContainers() {
		conf.waitForInit();
		// A limit of 2, then three containers, so the oldest should be dropped.
		conf.max_container_count = 2;
		CgroupV2Helper helper = CgroupV2Helper.getInstance();
		helper.addPodUid("c1", "uid1");
		helper.addPodUid("c2", "uid2");
		helper.addPodUid("c3", "uid3");
		assertEquals("c3", helper.getOrigContainerId("uid3"));
		assertEquals("c2", helper.getOrigContainerId("uid2"));
		// uid1's entry is expected to be gone, in which case the lookup returns the uid it was
		// given.
		assertEquals("uid1", helper.getOrigContainerId("uid1"));
	}

	/**
	 * The timeout bounds the case below where the server never answers.
	 */
	@Test(timeout = 10000)
	public void cloudPlatformIsKicOnlyWhenEnabledAndInTheZone() throws Exception {
		String[] zone = { "kr-central-1a" };
		HttpServer meta = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		meta.createContext("/", exchange -> {
			// The zone strings are ASCII, so the character count equals the byte count sent.
			exchange.sendResponseHeaders(200, zone[0].length());
			exchange.getResponseBody().write(zone[0].getBytes());
			exchange.close();
		});
		meta.start();
		conf.waitForInit();
		ParamPack param = new ParamPack();
		// The OS accepts the connection into the backlog but no reply ever comes, so update must
		// give up on its own and leave the parameter unset.
		ServerSocket silent = new ServerSocket(0);
		conf.kic_meta_uri = "http://127.0.0.1:" + silent.getLocalPort() + "/zone";
		CloudPlatformHelper.update(param);
		assertNull(param.getText("CLOUD_PLATFORM"));
		silent.close();
		conf.kic_meta_uri = "http://127.0.0.1:" + meta.getAddress().getPort() + "/zone";

		// Expects "kic" only when kicEnabled is true and the zone is kr-central-1a. The same param
		// is reused, so each earlier call must have set nothing.
		conf.kicEnabled = false;
		CloudPlatformHelper.update(param);
		assertNull(param.getText("CLOUD_PLATFORM"));
		conf.kicEnabled = true;
		zone[0] = "us-east-1a";
		CloudPlatformHelper.update(param);
		assertNull(param.getText("CLOUD_PLATFORM"));
		zone[0] = "kr-central-1a";
		CloudPlatformHelper.update(param);
		assertEquals("kic", param.getText("CLOUD_PLATFORM"));
		meta.stop(0);
	}

	@Test
	public void globHandsEveryMatchOnPastAFailingHandler() throws Exception {
		Path dir = Files.createTempDirectory("glob");
		for (String name : new String[] { "a.log", "b.log", "c.txt" })
			Files.write(dir.resolve(name), new byte[0]);
		List<String> seen = new ArrayList<String>();
		FileUtils.glob(dir + File.separator + "*.log", path -> {
			seen.add(new File(path).getName());
			// Every call throws, to show that one failure does not stop the remaining matches.
			throw new Exception("handler fails");
		});
		// Directory listing order is unspecified, so the names are sorted before comparing.
		seen.sort(null);
		// c.txt doesn't match *.log; both .log files must be seen despite the throws.
		assertEquals("[a.log, b.log]", seen.toString());
	}

	@Test
	public void debugOutputOnlyWithDebugOn() {
		conf.waitForInit();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures everything printed with autoflush, then checks it below.
		System.setOut(new PrintStream(out, true));
		try {
			conf.debug = false;
			conf.debug_master_client = false;
			AgentDebugHelper.getInstance().printMemoryStatus("heap");
			DebugHelper.debug2Stdout(new String[] { "master", "client" });
			ExceptionUtil.debug("hidden");
			// With both flags off, none of the three helpers may print anything.
			assertEquals("", out.toString());

			conf.debug = true;
			conf.debug_master_client = true;
			AgentDebugHelper.getInstance().printMemoryStatus("heap");
			// Called twice: the output is expected to number the calls "heap #0" and "heap #1".
			AgentDebugHelper.getInstance().printMemoryStatus("heap");
			DebugHelper.debug2Stdout(new String[] { "master", "client" });
			ExceptionUtil.debug("shown");
		} finally {
			// Restores stdout and both flags, because the other tests share the singleton.
			System.setOut(stdout);
			conf.debug = false;
			conf.debug_master_client = false;
		}
		String printed = out.toString();
		assertTrue(printed.contains("heap #0") && printed.contains("heap #1"));
		assertTrue(printed.contains("master client") && printed.contains("[DEBUG] shown"));
	}
}
