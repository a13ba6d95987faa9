/*
 * Keeps a size-capped map from pod UID to container id, so an id obtained through a pod UID can be
 * translated back to the container id.
 */
package valvadex.agent.util;

import valvadex.agent.Configure;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class CgroupV2Helper {
    private static CgroupV2Helper instance;

    public final static synchronized CgroupV2Helper getInstance() {
        if (instance == null) {
            instance = new CgroupV2Helper();
        }
        return instance;
    }

    /**
     * Capacity comes from max_container_count, read once when the singleton is created.
     */
    private StringKeyLinkedMap<String> containerLookup = new StringKeyLinkedMap<String>().setMax(Configure.getInstance().max_container_count);

    private CgroupV2Helper() {}

    /**
     * Keyed by pod UID; adding the same UID again replaces the earlier container id.
     */
    public void addPodUid(String cid, String poduid) {
        containerLookup.put(poduid, cid);
    }

    public String getOrigContainerId(String containerid) {
        // An empty, null or unknown id is returned unchanged.
        return StringUtil.isNotEmpty(containerid) && containerLookup.containsKey(containerid) ? containerLookup.get(containerid) : containerid;
    }
}
