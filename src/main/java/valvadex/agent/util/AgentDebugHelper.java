/*
 * When debug is on, this prints memory snapshots to stdout, keeping separate state for each label.
 * Each line carries a per-label call counter, the change in free memory and the seconds since the
 * previous call with the same label.
 */
package valvadex.agent.util;

import valvadex.agent.Configure;
import valvadex.util.StringKeyLinkedMap;

public class AgentDebugHelper {
    private static AgentDebugHelper instance;

    public static AgentDebugHelper getInstance() {
        if (instance == null) {
            instance = new AgentDebugHelper();
        }
        return instance;
    }

    /**
     * Per-label state: i numbers the printed lines and the prev fields hold the previous call's
     * readings.
     */
    class _MemoryStatus {
        public int i = 0;
        public long prevTotal = 0l;
        public long prevFree = 0l;
        public long prevTime = 0l;
    }

    /**
     * The overridden create supplies a zeroed state for a label the map has not seen, which intern
     * then returns.
     */
    private StringKeyLinkedMap<_MemoryStatus> memoryStatusCache = new StringKeyLinkedMap<_MemoryStatus>() {
        @Override
        protected _MemoryStatus create(String item) {
            return new _MemoryStatus();
        }
    };

    public void printMemoryStatus(String item) {
        if (!Configure.getInstance().debug) {
            return;
        }
        _MemoryStatus m = memoryStatusCache.intern(item);
        Runtime rt = Runtime.getRuntime();
        long now = System.currentTimeMillis();
        // On a label's first call the interval prints as 0.0. Since prevFree starts at 0, the Diff
        // is the negated free memory, e.g. -100 when 100 bytes are free.
        if (m.prevTime == 0) {
            m.prevTime = now;
        }
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        System.out.println(String.format("%s #%s, Total: %s, Free: %s, Diff: %s, Interval: %.1f", item, m.i++, total, free, (m.prevFree - free), (now - m.prevTime) / 1000.0f));

        m.prevTotal = total;
        m.prevFree = free;
        m.prevTime = now;
    }
}
