/*
 * Caches values behind soft references in an access-ordered LinkedHashMap, so the least recently
 * used entry is dropped first when the map grows past maxSize. Every method synchronizes on the
 * cache. Values the garbage collector has dropped leave dead entries: get removes them one key at
 * a time, and clear(true) removes all of them.
 */
package cz.dorvezo.util;

import androidx.annotation.Nullable;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache of at most maxSize values, held softly (the garbage collector may drop
 * them) and evicted least recently used first.
 */
public class SoftLruCache<K, V> {

	/**
	 * Because the map is in access order, each get moves its entry to the end, leaving the least
	 * recently used entry as the eldest.
	 */
	private final LinkedHashMap<K, SoftReference<V>> mMap;

	public SoftLruCache(final int maxSize) {
		// The arguments are initial capacity 16, load factor 0.75 and access order.
		mMap = new LinkedHashMap<K, SoftReference<V>>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, SoftReference<V>> eldest) {
				// Runs after each put: with maxSize 2, a third key evicts the least recently used
				// one, and with maxSize 0 every entry is dropped at once.
				return size() > maxSize;
			}
		};
	}

	/** @return the value, or null if it is missing or was collected. */
	@Nullable
	public synchronized V get(K key) {
		SoftReference<V> reference = mMap.get(key);
		V value = reference == null ? null : reference.get();
		// A collected value is removed here, so it stops counting in size.
		if (reference != null && value == null) mMap.remove(key);
		return value;
	}

	public synchronized void put(K key, V value) {
		// Putting an existing key replaces its reference and marks the key as recently used.
		mMap.put(key, new SoftReference<>(value));
	}

	public synchronized int size() {
		return mMap.size();
	}

	/**
	 * @param selectionOnly drop only the entries whose values were collected; false empties the
	 *                      cache.
	 */
	public synchronized void clear(boolean selectionOnly) {
		if (!selectionOnly) {
			mMap.clear();
			return;
		}
		// Removing through the values iterator removes the whole map entry.
		for (Iterator<SoftReference<V>> it = mMap.values().iterator(); it.hasNext(); )
			if (it.next().get() == null) it.remove();
	}
}
