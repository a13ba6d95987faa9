/*
 * Caches the container id, taken as the last path segment of the first line of /proc/self/cgroup,
 * together with its hash in static fields. It also holds a formatter that renders an elapsed age
 * in a single coarse unit.
 */
package valvadex.agent.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class KubeUtil {
	public static int container_hash = 0;
	 public static String container_id = null;

	public static void loadContainerId(){
		// Once an id is cached the file is never read again; if the file is unreadable, both
		// fields keep their defaults.
		if (container_id != null){
			return;
		}
		File f = new File( "/proc/self/cgroup");
		if (f.canRead() == false){
			return;
		}
		BufferedReader reader = null;
		try{
			//#> cat /proc/self/cgroup
			///14:name=systemd:/kubepods/burstable/poda1491e50-75e4-11e8-96ad-421c627492c5/4271fc57a7ebbb746f2042bb469d37b0e2992d201a3a7845e0e9e30aabd15fc0

			reader = new BufferedReader(new FileReader(f));
			String line = reader.readLine();
			// Keeps only the text after the last '/', e.g. a line ending in "/kubepods/x/abc"
			// gives "abc".
			container_id = StringUtil.cutLastString(line, '/');
			container_hash = HashUtil.hash(container_id);
		}catch(Exception e){
			// On any failure both fields are reset together, so callers see either a null id with
			// hash 0 or a consistent pair.
			container_hash = 0;
			container_id = null;
		}finally{
			FileUtil.close(reader);
		}
	}

	/**
	 * Converts elapsed seconds to the largest fitting unit using integer division, with months as
	 * 30 days and years as 365 days; e.g. 5000 s is "1h" and 100000 s is "1d". A creation time in
	 * the future yields a negative value in seconds.
	 */
	private String formatAge(long creationTimeMillis) {
        long elapsed = (System.currentTimeMillis() - creationTimeMillis) / 1000;

        if (elapsed < 60) {
            return elapsed + "s";
        } else if (elapsed < 3600) {
            return (elapsed / 60) + "m";
        } else if (elapsed < 86400) {
            return (elapsed / 3600) + "h";
        } else if (elapsed < 2592000) {
            return (elapsed / 86400) + "d";
        } else if (elapsed < 31536000) {
            return (elapsed / 2592000) + "M";
        } else {
            return (elapsed / 31536000) + "y";
        }
    }



}
