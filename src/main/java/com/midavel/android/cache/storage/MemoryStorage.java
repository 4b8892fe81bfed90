/*
 * Synchronized string-keyed map; get casts to the requested type, giving null for a missing key
 * and ClassCastException for a value of another type.
 */
package com.midavel.android.cache.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide key-value cache.
 */
public class MemoryStorage {
    private final Map<String, Object> storage = new HashMap<String, Object>();

    public synchronized <T> T get(String key, Class<T> type) {
        return type.cast(storage.get(key));
    }

    public synchronized void put(String key, Object value) {
        storage.put(key, value);
    }

    public synchronized void clear() {
        storage.clear();
    }
}
