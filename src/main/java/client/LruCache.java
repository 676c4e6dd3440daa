package client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds up to a fixed number of values by key, dropping the least recently used one past that.
 */
public final class LruCache {
    private final Map<Long, Object> entries;

    public LruCache(int capacity) {
        // Access order makes get count as a use, so eviction drops the least recently read or
        // written entry.
        entries = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
                // This runs after each put. With capacity 2, a third key evicts the oldest; with
                // capacity 0, nothing is kept.
                return size() > capacity;
            }
        };
    }

    public Object get(long key) {
        return entries.get(key);
    }

    /**
     * The value comes before the key.
     */
    public void put(Object value, long key) {
        entries.put(key, value);
    }
}
