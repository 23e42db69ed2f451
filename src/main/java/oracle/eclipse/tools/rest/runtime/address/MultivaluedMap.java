/*
 * Map from each key to a list of values, with helpers to set, add or read single values per key.
 */
package oracle.eclipse.tools.rest.runtime.address;

import java.util.List;
import java.util.Map;

interface MultivaluedMap<K, V> extends Map<K, List<V>> {

    void putSingle(K key, V value);

    void add(K key, V value);

    V getFirst(K key);

    void addAll(K key, V... newValues);

    void addAll(K key, List<V> valueList);

    void addFirst(K key, V value);

    boolean equalsIgnoreValueOrder(MultivaluedMap<K, V> otherMap);
}
