/*
 * Each collection tick, this builds one tag-count pack for each known container that has both a
 * foreign platform and a foreign project code, then sends the packs. The base-class thread calls
 * initializePacks and then send. Each pack is routed either through the namespace helper or
 * straight to the data-pack sender. The private constructor starts that thread, so the thread
 * begins running when getInstance is first called. Packs are built and sent only while
 * collect_foreign_project is enabled.
 */
package valvadex.agent.sender.tagcount;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.ContainerSpec;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.StringUtil;

public class ContainerForeignProjectMappingSender extends TagCountSender {
    private static final String CATEGORY_NAME = "container_foreign_project_mapping";
    private final SecurityMaster secu = SecurityMaster.getInstance();
    private final ProjectNamespaceHelper namespaceHelper = ProjectNamespaceHelper.getInstance();

    /**
     * The only caller is SingletonHolder, so at most one such daemon thread is ever started.
     */
    private ContainerForeignProjectMappingSender() {
        setName(TagCountSender.class.getSimpleName() + "-" + ContainerForeignProjectMappingSender.class.getSimpleName());
        setDaemon(true);
        start();
    }

    public static ContainerForeignProjectMappingSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void send(List<TagCountPack> packs) {
        int interval = conf.collect_interval;
        // Rounds the current time down to a multiple of the interval, so every pack in one batch
        // gets the same timestamp; e.g. an interval of 5000 turns 1,002,345 into 1,000,000.
        long packTime = DateUtil.currentTime() / interval * interval;
        for (TagCountPack pack : packs) {
            pack.time = packTime;
            String namespace = pack.getTagString("valvadex_project");
            // A pack goes through the helper, after its namespace is registered, only when its
            // project tag is non-empty and names a namespace project; every other pack is
            // serialized and sent directly under its own oid.
            if (StringUtil.isNotEmpty(namespace) && namespaceHelper.isNamespaceProject(namespace)) {
                namespaceHelper.addNamespace(namespace);
                namespaceHelper.send(pack);
            } else {
                DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
            }
        }
    }

    @Override
    public boolean isActiveConfig() {
        return Configure.getInstance().collect_foreign_project;
    }

    @Override
    public List<TagCountPack> initializePacks() {
        List<TagCountPack> packs = new ArrayList<>();
        List<ContainerSpec> containerList = ContainerPods.getContainerList();
        for (ContainerSpec containerSpec : containerList) {
            String namespace = containerSpec.namespace;
            String valvadexForeignPlatform = containerSpec.valvadexForeignPlatform;
            Long valvadexForeignPcode = containerSpec.valvadexForeignPcode;
            // A container missing either the foreign code or the platform is skipped; if no
            // container qualifies, the list is empty and send does nothing.
            if (valvadexForeignPcode != null && StringUtil.isNotEmpty(valvadexForeignPlatform)) {
                TagCountPack pack = new TagCountPack();
                pack.pcode = secu.PCODE;
                pack.oid = secu.OID;
                pack.onode = conf.ONODE;
                pack.category = CATEGORY_NAME;
                pack.putTag("valvadex_project", namespace);
                pack.putTag("containerId", containerSpec.id);
                pack.putTag("valvadexForeignPlatform", valvadexForeignPlatform);
                pack.putTag("valvadexForeignPcode", valvadexForeignPcode.longValue());
                packs.add(pack);
            }
        }
        return packs;
    }

    /**
     * JVM class initialization creates the instance exactly once, on the first getInstance call,
     * with no explicit locking.
     */
    private static class SingletonHolder {
        private static final ContainerForeignProjectMappingSender INSTANCE = new ContainerForeignProjectMappingSender();
    }
}
