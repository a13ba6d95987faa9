/*
 * Reads the kubelet's pod list as JSON from Configure.kubelet_url and turns each container status
 * into a ContainerSpec. Each spec carries the short container id, the pod's namespace and two
 * foreign-project annotations.
 */
package valvadex.agent.counter.task;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.model.ContainerSpec;
import valvadex.util.StringUtil;

public class ContainerPods {
	/**
	 * One spec per container status of each pod in the kubelet's pod list; empty when the kubelet
	 * can't be read.
	 */
	public static List<ContainerSpec> getContainerList() {
		List<ContainerSpec> list = new ArrayList<ContainerSpec>();
		HttpURLConnection uc = null;
		try {
			uc = (HttpURLConnection) new URL(Configure.getInstance().kubelet_url).openConnection();
			// Both timeouts are 3 s, so an unresponsive kubelet delays the caller by only a few
			// seconds before an empty list comes back.
			uc.setConnectTimeout(3000);
			uc.setReadTimeout(3000);
			JsonObject podList;
			try (Reader in = new InputStreamReader(uc.getInputStream(), StandardCharsets.UTF_8)) {
				podList = JsonParser.parseReader(in).getAsJsonObject();
			}
			for (JsonElement item : podList.getAsJsonArray("items")) {
				JsonObject pod = item.getAsJsonObject();
				JsonObject metadata = pod.getAsJsonObject("metadata");
				// May be null; text then yields null for both annotations.
				JsonObject annotations = metadata.getAsJsonObject("annotations");
				JsonObject status = pod.getAsJsonObject("status");
				// Pods without container statuses, for example pods not yet scheduled, add
				// nothing.
				if (status == null || !status.has("containerStatuses"))
					continue;
				for (JsonElement c : status.getAsJsonArray("containerStatuses")) {
					ContainerSpec spec = new ContainerSpec();
					String containerId = text(c.getAsJsonObject(), "containerID");
					spec.id = containerId == null ? null : StringUtil.cutLastString(containerId, '/');
					spec.namespace = text(metadata, "namespace");
					spec.valvadexForeignPlatform = text(annotations, "valvadexForeignPlatform");
					// An annotation that doesn't parse, such as "n/a", yields null instead of
					// failing the whole list.
					spec.valvadexForeignPcode = toLong(text(annotations, "valvadexForeignPcode"));
					list.add(spec);
				}
			}
		} catch (Exception e) {
			Logger.println("ContainerPods", e);
			// Any failure, such as a missing items array, bad JSON or a refused connection,
			// discards the specs already built. The result is all or nothing.
			list.clear();
		} finally {
			if (uc != null)
				uc.disconnect();
		}
		return list;
	}

	private static String text(JsonObject o, String key) {
		// Null for a null object, an absent key or a JSON null.
		return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
	}

	private static Long toLong(String s) {
		try {
			return s == null ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
