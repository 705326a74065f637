/* Stand-in for the maker's library mellano.jf.common (not the real product): written from how AIF calls it. */
package mellano.jf.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of values, each reachable by its key and by its position.
 * Keys are unique: adding a value under a key already present replaces the old value
 * (at its old position for add(key, value), at the given position for add(index, key, value)).
 */
public class MappingList<K, V> {

    private final List<K> m_keys = new ArrayList<>();
    private final Map<K, V> m_values = new HashMap<>();

    public MappingList() {
    }

    /** Appends the value under the key, or replaces the value already held under the key. */
    public void add(K key, V value) {
        if (!m_values.containsKey(key)) {
            m_keys.add(key);
        }
        m_values.put(key, value);
    }

    /** Inserts the value under the key at the position (any former entry of the key is removed first). */
    public void add(int index, K key, V value) {
        if (m_values.containsKey(key)) {
            int old = m_keys.indexOf(key);
            m_keys.remove(old);
            if (old < index) {
                index--;
            }
        }
        m_keys.add(index, key);
        m_values.put(key, value);
    }

    public boolean containsKey(K key) {
        return m_values.containsKey(key);
    }

    /** @return the value held under the key, or <code>null</code>. */
    public V getValue(K key) {
        return m_values.get(key);
    }

    /** @return the value at the position. */
    public V getValue(int index) {
        return m_values.get(m_keys.get(index));
    }

    /** @return the key at the position. */
    public K getKey(int index) {
        return m_keys.get(index);
    }

    /** @return the removed value, or <code>null</code> if there was none under the key. */
    public V remove(K key) {
        if (!m_values.containsKey(key)) {
            return null;
        }
        m_keys.remove(key);
        return m_values.remove(key);
    }

    /** @return the value removed from the position. */
    public V remove(int index) {
        K key = m_keys.remove(index);
        return m_values.remove(key);
    }

    public void clear() {
        m_keys.clear();
        m_values.clear();
    }

    public int size() {
        return m_keys.size();
    }

    /** @return the keys in list order (a snapshot). */
    public List<K> keyList() {
        return Collections.unmodifiableList(new ArrayList<>(m_keys));
    }

    /** @return the values in list order (a snapshot). */
    public List<V> values() {
        List<V> result = new ArrayList<>(m_keys.size());
        for (K key : m_keys) {
            result.add(m_values.get(key));
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < m_keys.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(m_keys.get(i)).append('=').append(m_values.get(m_keys.get(i)));
        }
        return sb.append(']').toString();
    }
}
