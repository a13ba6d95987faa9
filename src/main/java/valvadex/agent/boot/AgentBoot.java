/*
 * Entry point: waits for the first settings read, then blocks the main thread on the thread
 * returned by ContainerForeignProjectMappingSender.getInstance().
 */
package valvadex.agent.boot;

import valvadex.agent.Configure;
import valvadex.agent.sender.tagcount.ContainerForeignProjectMappingSender;

public class AgentBoot {
	public static void main(String[] args) throws InterruptedException {
		// Waiting here means the sender starts with the file's values rather than the defaults.
		Configure.getInstance().waitForInit();
		// The sender is a daemon thread: joining it keeps the process alive.
		ContainerForeignProjectMappingSender.getInstance().join();
	}
}
