/*
 * Writes frames to the collector over a single shared socket that is opened lazily from
 * server_host and server_port.
 */
package valvadex.agent.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.FileUtil;

/**
 * Sends packs to the collector over TCP, one frame a pack: oid (int), pack type (short), length
 * (int), then the bytes. Connects on first use and again after a failure.
 */
public class DataPackSender {
	private static Socket socket;
	private static DataOutputStream out;

	/**
	 * Synchronized, so frames from different threads never interleave on the shared stream. A
	 * 50-byte pack takes 60 bytes on the wire, with a 10-byte header.
	 */
	public static synchronized void send(int oid, short packType, byte[] bytes) {
		try {
			if (socket == null) {
				Configure conf = Configure.getInstance();
				socket = new Socket();
				socket.connect(new InetSocketAddress(conf.server_host, conf.server_port), 3000);
				out = new DataOutputStream(socket.getOutputStream());
			}
			out.writeInt(oid);
			out.writeShort(packType);
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			// The failed pack is not retried. Closing the socket and setting it to null makes the
			// next send connect again.
			Logger.println("DataPackSender", "pack dropped: " + e);
			FileUtil.close(socket);
			socket = null;
		}
	}
}
