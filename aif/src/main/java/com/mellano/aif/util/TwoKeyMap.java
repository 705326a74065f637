package com.mellano.aif.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A map where the key is a pair of objects.<br>
 * In the conventional approach, one would simply construct a key composed of two objects.<br>
 * Here we use a nested map, which allows us to perform get() without any object creation.
 */
public class TwoKeyMap<K1, K2, V> {
    /* This class is implemented over a HashMap spanned to inner HashMap
    * The inner HashMap has the second key as key and the relevant value as object value */
    private Map<K1, HashMap<K2, V>> key1Map = new HashMap<K1, HashMap<K2, V>>();
 
    /**
     * @param key1 - 1st key
     * @param key2 - 2nd key
     * @return - the appropriate value, or null if the values are not found
     */
    public V get(K1 key1, K2 key2) {
        Map<K2, V> key2Map = key1Map.get(key1);
        // Null means either no entry for the key pair or a stored null value.
        if(key2Map == null) return null;
        else return key2Map.get(key2);
    }
    
    /**
     * clears the map
     */
    public void clear() {
        Collection<HashMap<K2, V>> key1Values = key1Map.values();
        for (HashMap<K2, V> key2Map: key1Values) {
            // Inner maps are emptied as well as dropped from the outer map.
            key2Map.clear();
        }
        key1Map.clear();
    }
 
    /**
     * @param key1 - 1st key
     * @param key2 - 2nd key
     * @param value - associated object
     * @return - the return of the appropriate inner put() (see HashMap.put())
     */
    public Object put(K1 key1, K2 key2, V value) {
        HashMap<K2, V> key2Map = key1Map.get(key1);
        // Inner maps are created on first put for key1 and never removed, except by clear().
        if (key2Map == null) {
            key2Map = new HashMap<K2, V>();
            key1Map.put(key1, key2Map);
        }
        // Returns the previous value for this key pair, or null.
        return key2Map.put(key2, value);
    }
    
    public Collection<V> values() {
        // A new set, not a live view: equal values stored under different key pairs appear once,
        // in no fixed order.
        HashSet<V> values = new HashSet<V>();
        Collection<HashMap<K2, V>> key1Values = key1Map.values();
        for (HashMap<K2, V> key2Map: key1Values) {
            Collection<V> key2Values = key2Map.values();
            values.addAll(key2Values);
        }
        return values;
    }
}
