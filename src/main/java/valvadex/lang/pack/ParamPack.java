/*
 * A string-to-string map in which a repeated put replaces the value and getText returns null for
 * an absent key.
 */
package valvadex.lang.pack;

import java.util.HashMap;
import java.util.Map;

public class ParamPack {
	private Map<String, String> values = new HashMap<String, String>();

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String getText(String key) {
		return values.get(key);
	}
}
