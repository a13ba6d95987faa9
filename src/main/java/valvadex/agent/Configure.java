/*
 * Holds the agent settings as public fields that other classes read directly. getInstance creates
 * one daemon thread that checks the file every 2 seconds and applies every key again when the
 * file's modification time or length has changed. The constructor fills in the defaults, so the
 * fields can be used before the first read. Callers that need the file's values call waitForInit,
 * which blocks until run finishes its first pass. apply also writes pcode and oid into
 * SecurityMaster.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import valvadex.agent.boot.AgentBoot;
import valvadex.util.JarUtil;
import valvadex.util.ThreadUtil;

/**
 * Settings from valvadex.conf: the file named by the system property valvadex.config, else the one
 * in the agent home. A daemon thread reads it again whenever it changes; a missing file or key
 * leaves the default.
 */
public class Configure extends Thread {
	private static Configure instance;

	/**
	 * Synchronized, so two first callers can't create and start two reader threads.
	 */
	public final static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.start();
		}
		return instance;
	}

	public int collect_interval;
	public boolean collect_foreign_project;
	public boolean debug;
	public boolean debug_master_client;
	public boolean kicEnabled;
	public int max_container_count;
	public int ONODE;
	public String server_host;
	public int server_port;
	public String kubelet_url;
	public String namespace_projects;
	public String kic_meta_uri;

	private boolean initialized = false;
	/**
	 * -1 never equals what File returns, which is 0 and 0 for a missing file. So the first pass
	 * always applies, and a file that stays missing is applied only once.
	 */
	private long lastModified = -1;
	private long lastLength = -1;

	private Configure() {
		setName("Configure");
		setDaemon(true);
		// Sets the defaults, including SecurityMaster's PCODE and OID set to 0, before the thread
		// starts.
		apply(new Properties());
	}

	/**
	 * Returns when interrupted, even if no file has been read yet.
	 */
	public synchronized void waitForInit() {
		while (!initialized) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			String path = System.getProperty("valvadex.config");
			// The property is read on each pass. If the jar location is null, File(null, name)
			// resolves valvadex.conf against the working directory.
			File file = path != null ? new File(path) : new File(JarUtil.getJarLocation(AgentBoot.class), "valvadex.conf");
			// Length is checked too, so a rewrite with a different size is seen even when the
			// modification time is unchanged.
			if (file.lastModified() != lastModified || file.length() != lastLength) {
				lastModified = file.lastModified();
				lastLength = file.length();
				// A new, empty Properties object on each pass means keys that were removed from
				// the file return to their defaults.
				Properties p = new Properties();
				try {
					if (file.exists()) {
						try (FileInputStream in = new FileInputStream(file)) {
							p.load(in);
						}
					}
					// apply runs even when the file is missing, which puts every default back.
					apply(p);
				} catch (Exception e) {
					Logger.println("Configure", e);
				}
			}
			// Set and notified after every pass, which wakes any thread blocked in waitForInit.
			synchronized (this) {
				initialized = true;
				notifyAll();
			}
			ThreadUtil.sleep(2000L);
		}
	}

	private void apply(Properties p) {
		collect_interval = getInt(p, "collect_interval", 5000);
		collect_foreign_project = getBoolean(p, "collect_foreign_project", true);
		debug = getBoolean(p, "debug", false);
		debug_master_client = getBoolean(p, "debug_master_client", false);
		kicEnabled = getBoolean(p, "kicEnabled", true);
		max_container_count = getInt(p, "max_container_count", 1000);
		ONODE = getInt(p, "onode", 0);
		server_host = p.getProperty("server_host", "127.0.0.1").trim();
		server_port = getInt(p, "server_port", 6600);
		kubelet_url = p.getProperty("kubelet_url", "http://127.0.0.1:10255/pods").trim();
		namespace_projects = p.getProperty("namespace_projects", "").trim();
		kic_meta_uri = p.getProperty("kic_meta_uri", "http://169.254.169.254/latest/meta-data/placement/availability-zone").trim();
		// pcode is parsed as a long; every other number is parsed as an int.
		SecurityMaster.getInstance().PCODE = Long.parseLong(p.getProperty("pcode", "0").trim());
		SecurityMaster.getInstance().OID = getInt(p, "oid", 0);
	}

	private static int getInt(Properties p, String key, int def) {
		return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
	}

	private static boolean getBoolean(Properties p, String key, boolean def) {
		// Only "true", in any case, gives true; "yes" or "1" gives false.
		return Boolean.parseBoolean(p.getProperty(key, String.valueOf(def)).trim());
	}
}
