/*
 * Prints the words joined by single spaces to stdout, only while debug_master_client is on.
 */
package valvadex.agent.util;

import valvadex.agent.Configure;
import valvadex.util.StringUtil;

public class DebugHelper {
	
	public static void debug2Stdout(String[] words) {
		if(Configure.getInstance().debug_master_client) {
			System.out.println(StringUtil.join(" ", words));
		}
	}

}
