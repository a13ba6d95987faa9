/*
 * Detects the cloud platform: "aws" when the ECS metadata variable is set, otherwise "kic" when
 * KIC support is enabled and the KIC check passes. The result is written into a parameter pack.
 */
package valvadex.agent.util;

import valvadex.agent.Configure;
import valvadex.lang.pack.ParamPack;

public class CloudPlatformHelper {

    /**
     * Set when a platform is detected here, and also by KicCheck after any successful metadata
     * read.
     */
    public static boolean HAS_CHECKED = false;

    static String check() {
        Configure conf = Configure.getInstance();
        String v = System.getenv("ECS_CONTAINER_METADATA_URI");
        if (v != null) {
            HAS_CHECKED = true;
            return "aws";
        } else if (conf.kicEnabled && KicCheck.isKic()) {
            HAS_CHECKED = true;
            return "kic";
        }
        return null;
    }

    public static void update(ParamPack param) {
        String csp = check();
        // When nothing is detected the pack gets no CLOUD_PLATFORM key at all.
        if (csp != null) {
            param.put("CLOUD_PLATFORM", csp);
        }
    }

}
