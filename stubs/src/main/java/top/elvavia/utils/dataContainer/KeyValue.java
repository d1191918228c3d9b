// Stand-in for the maker's utility library (not served by any registry): the calls this library makes.
package top.elvavia.utils.dataContainer;

/**
 * An immutable pair.
 */
public class KeyValue<K, V> {
    private final K key;
    private final V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
