/*
 * Decides whether the agent runs on KIC by fetching the configured metadata URI and looking for a
 * zone name in the response. A positive answer is cached permanently. A negative one is retried on
 * later calls until the attempt budget runs out, and after that false is returned with no network
 * access.
 */
package valvadex.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

public class KicCheck {
    static boolean KIC_CHECK_RESULT = false;
    /**
     * Attempts run while the counter is at least 0, so starting at 5 gives six attempts: at 5, 4,
     * 3, 2, 1 and 0.
     */
    static int maxTestCount = 5;

    public static boolean isKic() {
        if (KIC_CHECK_RESULT || maxTestCount < 0) {
            return KIC_CHECK_RESULT;
        }
        maxTestCount--;
        try {
            // Connect and read timeout of 3000 ms.
            String zone = KicCheck.read(new URL(Configure.getInstance().kic_meta_uri), 3000);
            // A failed read still uses up one attempt.
            if (zone == null) {
                return KIC_CHECK_RESULT;
            }
            // The zone string may appear anywhere in the response body.
            if (zone.indexOf("kr-central-1") >= 0) {
                KIC_CHECK_RESULT = true;
            }
        } catch (Throwable e) {
            Logger.println(KicCheck.class.getSimpleName(), e);
        }
        return KIC_CHECK_RESULT;
    }

    /**
     * Reads the whole body into memory and decodes it with the platform default charset, using the
     * timeout for both connect and read. A successful read sets HAS_CHECKED even when the zone
     * does not match. Any exception, including a non-success status that makes getInputStream
     * throw, is logged and null is returned.
     */
    private static String read(URL u, int timeout) {
        HttpURLConnection uc = null;
        try {
            uc = (HttpURLConnection) u.openConnection();
            if (timeout > 0) {
                uc.setConnectTimeout(timeout);
                uc.setReadTimeout(timeout);
            }
            uc.connect();
            InputStream in = uc.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int length = 0;

            while ((length = in.read(buf)) >= 0) {
                out.write(buf, 0, length);
            }
            CloudPlatformHelper.HAS_CHECKED = true;
            return new String(out.toByteArray());
        } catch (SocketTimeoutException e) {
            Logger.println("KIC check fail", e);
        } catch (Exception e) {
            Logger.println("KIC check fail", e);
        } finally {
            if (uc != null) {
                uc.disconnect();
            }
        }

        Logger.println("KIC check fail", "unknown");
        return null;
    }
}
