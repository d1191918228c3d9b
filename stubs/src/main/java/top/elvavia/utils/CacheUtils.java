// Stand-in for the maker's utility library (not served by any registry): the calls this library makes.
package top.elvavia.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named in-memory caches whose entries expire a fixed time after they were put.
 */
public class CacheUtils {
    private static final Map<String, CacheUtils> CACHES = new ConcurrentHashMap<>();
    private final Map<Object, Object[]> entries = new ConcurrentHashMap<>();
    private final long millis;

    private CacheUtils(long millis) {
        this.millis = millis;
    }

    /**
     * One shared cache per name; the lifetime is the one given when the name is first asked for.
     */
    public static CacheUtils getCacheUtils(String name, long millis) {
        return CACHES.computeIfAbsent(name, k -> new CacheUtils(millis));
    }

    /**
     * Null when the key is absent or was put more than the lifetime ago.
     */
    public Object get(Object key) {
        Object[] entry = entries.get(key);
        if (entry == null || System.currentTimeMillis() - (long) entry[0] > millis) {
            return null;
        }
        return entry[1];
    }

    public void put(Object key, Object value) {
        entries.put(key, new Object[]{System.currentTimeMillis(), value});
    }
}
