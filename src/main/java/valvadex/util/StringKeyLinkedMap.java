/*
 * Bounded map built on LinkedHashMap's eviction hook.
 */
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map keyed by String; with a max set, the oldest entries go once it holds more.
 */
public class StringKeyLinkedMap<V> extends LinkedHashMap<String, V> {
	private int max = 0;

	public StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	/**
	 * Subclasses override this to build a value on a miss. The default null means intern stores
	 * nothing.
	 */
	protected V create(String key) {
		return null;
	}

	public synchronized V intern(String key) {
		V v = get(key);
		if (v == null && (v = create(key)) != null)
			put(key, v);
		return v;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
		// LinkedHashMap calls this after each put. With max 2, the third put removes the first
		// key; max 0 means no bound.
		return max > 0 && size() > max;
	}
}
