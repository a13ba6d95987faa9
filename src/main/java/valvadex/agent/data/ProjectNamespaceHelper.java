/*
 * Sends tag-count packs for namespaces mapped in namespace_projects. A pack's valvadex_project tag
 * selects its pcode, and addNamespace has recorded the oid.
 */
package valvadex.agent.data;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * Namespaces that are projects of their own, listed in namespace_projects as namespace:pcode
 * pairs, each sent under its own pcode and an oid hashed from its name.
 */
public class ProjectNamespaceHelper {
	private static ProjectNamespaceHelper instance;

	public final static synchronized ProjectNamespaceHelper getInstance() {
		if (instance == null) {
			instance = new ProjectNamespaceHelper();
		}
		return instance;
	}

	private Map<String, Integer> namespaceOids = new HashMap<String, Integer>();

	private ProjectNamespaceHelper() {}

	private Long getPcode(String namespace) {
		// The setting is read again on each call, so a reload takes effect at once. " team-a:11 ,
		// team-b:22" gives 22 for team-b.
		for (String pair : StringUtil.split(Configure.getInstance().namespace_projects, ",")) {
			// The last colon splits the pair, so "a:b:11" maps namespace "a:b". colon > 0 skips
			// pairs with an empty name.
			int colon = pair.lastIndexOf(':');
			if (colon > 0 && pair.substring(0, colon).trim().equals(namespace))
				return Long.valueOf(pair.substring(colon + 1).trim());
		}
		return null;
	}

	public boolean isNamespaceProject(String namespace) {
		return getPcode(namespace) != null;
	}

	public synchronized void addNamespace(String namespace) {
		// The oid is the CRC32 hash of the name, so it is the same across restarts.
		namespaceOids.put(namespace, HashUtil.hash(namespace));
	}

	/**
	 * Requires that the namespace is listed in namespace_projects and has been passed to
	 * addNamespace beforehand.
	 */
	public synchronized void send(TagCountPack pack) {
		String namespace = pack.getTagString("valvadex_project");
		pack.pcode = getPcode(namespace);
		pack.oid = namespaceOids.get(namespace);
		DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
	}
}
