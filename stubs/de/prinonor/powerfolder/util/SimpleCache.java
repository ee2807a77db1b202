// Stand-in for the host program's cache: entries expire a fixed time after they were put.
package de.prinonor.powerfolder.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class SimpleCache<K, V> {

    private final long validMs;
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    public SimpleCache(int time, TimeUnit unit) {
        this.validMs = unit.toMillis(time);
    }

    /**
     * @return the value, or null when there is none or it has expired.
     */
    public V getValidEntry(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() - entry.created > validMs) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void put(K key, V value) {
        entries.put(key, new Entry<>(value, System.currentTimeMillis()));
    }

    private record Entry<V>(V value, long created) {
    }
}
