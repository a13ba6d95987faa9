/*
 * A base daemon loop waits for configuration, then repeatedly sleeps until a wall-clock boundary
 * of the collection interval. At each boundary it has the subclass build packs and send them, but
 * only while isActiveConfig holds. Any exception in one round is logged, and the loop goes on to
 * the next boundary.
 */
package valvadex.agent.sender.tagcount;

import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public abstract class TagCountSender extends Thread {
    protected final Configure conf = Configure.getInstance();

    protected TagCountSender() {}

    public boolean isActiveConfig() {
        return true;
    }

    /**
     * The interval here is in seconds. The first 2-second sleep moves past the second that just
     * matched, so one boundary cannot fire twice. Polling every 200 ms then catches the next epoch
     * second divisible by the interval; e.g. an interval of 10 wakes at :00, :10, :20.
     */
    private void sleepx(int interval) {
        ThreadUtil.sleep(2000L);
        while (true) {
            long now = DateUtil.currentTime() / 1000L;
            if (now == now / interval * interval) {
                break;
            }
            ThreadUtil.sleep(200L);
        }
    }

    public abstract void send(List<TagCountPack> packs);
    public abstract List<TagCountPack> initializePacks();

    public int getInterval() {
        return conf.collect_interval;
    }

    @Override
    public void run() {
        conf.waitForInit();
        int interval = getInterval();
        while (true) {
            // The configured interval is in milliseconds, while sleepx counts whole seconds.
            sleepx(interval / 1000);
            if (isActiveConfig()) {
                try {
                    List<TagCountPack> tagCountPacks = this.initializePacks();
                    send(tagCountPacks);
                } catch (Exception e) {
                    Logger.println(getClass(), e);
                }
            }
        }
    }
}
