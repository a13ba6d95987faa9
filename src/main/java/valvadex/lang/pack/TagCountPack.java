/*
 * A tag-count message: header fields plus ordered tags.
 */
package valvadex.lang.pack;

import java.util.LinkedHashMap;
import java.util.Map;

public class TagCountPack {
	/**
	 * Used as the pack-type short in each DataPackSender frame.
	 */
	public static final short PACK_TYPE = 0x0601;

	public long time;
	public long pcode;
	public int oid;
	public int onode;
	public String category;
	/** Tag values are String or Long, in the order they were put. */
	public Map<String, Object> tags = new LinkedHashMap<String, Object>();

	public void putTag(String key, String value) {
		tags.put(key, value);
	}

	public void putTag(String key, long value) {
		// The long is boxed to a Long, so DataOutputX writes it with type byte 2.
		tags.put(key, value);
	}

	public String getTagString(String key) {
		// Null when the key is absent or its value is a Long.
		Object v = tags.get(key);
		return v instanceof String ? (String) v : null;
	}

	public short getPackType() {
		return PACK_TYPE;
	}
}
