/*
 * Runs the container mapping path against a local HttpServer that always returns the current pods
 * text and a ServerSocket that reads frames. The tests set fields on the shared Configure
 * singleton directly after waitForInit. The reader thread only applies the file again when it
 * changes, so it leaves those fields alone. pods is volatile because the server thread reads it
 * while a test swaps it. Each test puts kubelet_url and namespace_projects back for the others.
 */
package valvadex.agent.sender.tagcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.ContainerSpec;
import valvadex.util.HashUtil;

public class ContainerForeignProjectMappingSenderTest {
	/**
	 * Read relative to the working directory. A read failure is rethrown unchecked, which fails
	 * class initialization.
	 */
	static final String STUB_PODS = new String(read("stubs/kubelet/pods"), StandardCharsets.UTF_8);
	static volatile String pods = STUB_PODS;
	static Configure conf = Configure.getInstance();
	static String kubeletUrl;

	static byte[] read(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeClass
	public static void startKubelet() throws Exception {
		// Port 0 lets the OS pick a free port, which is recorded in kubeletUrl.
		HttpServer kubelet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		kubelet.createContext("/", exchange -> {
			byte[] body = pods.getBytes(StandardCharsets.UTF_8);
			// Every path gets status 200 and the body's exact byte length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		kubelet.start();
		kubeletUrl = "http://127.0.0.1:" + kubelet.getAddress().getPort() + "/pods";
		// Waiting first means the reader's first pass can't overwrite the fields the tests set.
		conf.waitForInit();
	}

	static ServerSocket collector(int port) throws Exception {
		ServerSocket server = new ServerSocket();
		// Lets the collector rebind the same port right after it is closed later in the test.
		server.setReuseAddress(true);
		// Calls to accept fail after 20 s instead of hanging the build.
		server.setSoTimeout(20000);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		return server;
	}

	@Test
	public void sendsAMappingPackForEachAnnotatedContainerAndSurvivesTheCollector() throws Exception {
		ServerSocket server = collector(0);
		// All settings are in place before the sender is obtained below.
		conf.kubelet_url = kubeletUrl;
		conf.server_port = server.getLocalPort();
		conf.namespace_projects = "billing:2002";
		conf.collect_interval = 1000;
		conf.collect_foreign_project = true;
		SecurityMaster.getInstance().PCODE = 1001;
		SecurityMaster.getInstance().OID = 1;
		ContainerForeignProjectMappingSender.getInstance();

		// One cycle, then the next one's first pack: the pod with no annotations sends none.
		String[] ids = { "5f2c0a9e11d4", "7b61d3c0aa02", "91e4b7f2c3a8", "5f2c0a9e11d4" };
		Socket agent = server.accept();
		agent.setSoTimeout(20000);
		DataInputStream in = new DataInputStream(agent.getInputStream());
		for (int i = 0; i < ids.length; i++) {
			// Frame order from DataPackSender: oid int, type short, length int, body.
			int oid = in.readInt();
			assertEquals(0x0601, in.readShort());
			byte[] pack = new byte[in.readInt()];
			in.readFully(pack);
			assertTrue(new String(pack, StandardCharsets.UTF_8).contains(ids[i]));
			// Offset 8 is the pcode, after the 8-byte time. The third container, in namespace
			// billing, is expected to carry 2002 from namespace_projects; the others carry PCODE
			// 1001.
			assertEquals(i == 2 ? 2002 : 1001, ByteBuffer.wrap(pack).getLong(8));
			// The billing pack is expected to use the CRC32 of "billing" as its oid; the others
			// use OID 1.
			assertEquals(i == 2 ? HashUtil.hash("billing") : 1, oid);
		}

		// The collector goes away; the agent drops packs, and sends again once it is back.
		int port = server.getLocalPort();
		agent.close();
		server.close();
		// Three seconds is three collect intervals of 1000 ms, time for sends against the closed
		// collector to fail.
		Thread.sleep(3000);
		// Same port, because DataPackSender connects to server_port again on the send after one
		// that threw.
		server = collector(port);
		agent = server.accept();
		// Any frame arriving on the new connection shows the agent reconnected.
		assertTrue(new DataInputStream(agent.getInputStream()).readInt() != 0);
		server.close();
	}

	@Test
	public void kubeletRules() throws Exception {
		conf.kubelet_url = kubeletUrl;
		// Makes an annotation unparsable, so toLong must yield null rather than fail the list.
		pods = STUB_PODS.replace("\"3001\"", "\"n/a\"");
		List<ContainerSpec> list = ContainerPods.getContainerList();
		// Restored before asserting, so a failed assertion can't leave the altered text for the
		// sender thread or other tests.
		pods = STUB_PODS;
		// One spec per container status across all pods.
		assertEquals(4, list.size());
		assertEquals("shop", list.get(0).namespace);
		assertNull(list.get(0).valvadexForeignPcode);
		assertEquals(Long.valueOf(3002), list.get(2).valvadexForeignPcode);

		// Nothing is expected to listen on port 1, so the refused connection must give an empty
		// list.
		conf.kubelet_url = "http://127.0.0.1:1/pods";
		assertTrue(ContainerPods.getContainerList().isEmpty());
		conf.kubelet_url = kubeletUrl;
	}

	@Test
	public void namespaceRouting() {
		// Spaces around the pairs check trimming. "team" checks that the whole name must match,
		// not a prefix.
		conf.namespace_projects = " team-a:11 , team-b:22";
		ProjectNamespaceHelper helper = ProjectNamespaceHelper.getInstance();
		assertTrue(helper.isNamespaceProject("team-b"));
		assertTrue(!helper.isNamespaceProject("team"));
		assertTrue(!helper.isNamespaceProject("shop"));
		// Restores the value the sending test expects.
		conf.namespace_projects = "billing:2002";
	}
}
