package com.solvavo.middleware.utilities;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Utility methods for Enumeration and Iterator
 *
 */
public final class Enumerations {
    
    /**
     * Utility method to construct a forEach loop over each item in the given keyIterator and assigning
     * this newly obtained value from the key to the BiConsumer.
     * 
     * @param <K> the type of K to be iterated 
     * @param <V> the type of V to be received in forEachConsumer for a given key
     * @param keyIterator the iterator of keys to be iterated
     * @param valueGetter the function to obtain V for a given K
     * @param forEachConsumer the action to be performed in this forEach method
     */
    public static <K, V> void forEach(Iterator<K> keyIterator, Function<K, V> valueGetter, BiConsumer<K, V> forEachConsumer) {
        // A null iterator is treated as empty; the getter and consumer must not be null.
        if(keyIterator != null) {
            while(keyIterator.hasNext()) {
                K key = keyIterator.next();
                // The getter may return null; the pair is still passed on.
                V value = valueGetter.apply(key);
                forEachConsumer.accept(key, value);
            }
        }
    }
    
    /**
     * Utility method to assign each item in the given keyEnumration to a key parameter of the given type.
     * It executes a forEach loop to obtain a value for the given key using the valueGetter Function and
     * passes both the key and value to the forEachConsumer BiConsumer.
     * 
     * @param <V> the type of V to be obtained for a given key
     * @param keyEnumeration the enumeration containing the keys to be iterated
     * @param valueGetter the function to obtain V for a given String key
     * @param forEachConsumer the action to be performed for each key
     */
    public static <V> void forEach(Enumeration<?> keyEnumeration, Function<String, V> valueGetter, BiConsumer<String, V> forEachConsumer) {
        if(keyEnumeration != null) {
            while(keyEnumeration.hasMoreElements()) {
                // Every element must be a String, otherwise this cast throws ClassCastException.
                String key = (String)keyEnumeration.nextElement();
                V value = valueGetter.apply(key);
                forEachConsumer.accept(key, value);
            }
        }
    }
    
    /**
     * Utility method to convert an enumeration of keys and get values from the given valueGetter to obtain 
     * an entry set and put it in a new Map implementation prior to returning it.
     * 
     * @param <V> the type of V to be obtained for a given key
     * @param keyEnumeration the enumeration containing the keys to be iterated
     * @param valueGetter the function to obtain V for a given String key
     * @return the newly constructed map that contains all the key value pairs from the given keyEnumeration and the valueGetter function
     */
    public static <V> Map<String, V> toMap(Enumeration<?> keyEnumeration, Function<String, V> valueGetter) {
        // Duplicate keys keep the last value.
        Map<String, V> map = new HashMap<String, V>();
        forEach(keyEnumeration, valueGetter, map::put);
        return map;
    }

    private Enumerations(){}
}
