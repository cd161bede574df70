package com.solvavo.middleware.dataobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * List of elements that also keeps a map from each element's key, generated
 * by a {@link KeyGenerator}, for fast lookup by key.
 *
 */
class ListMap<T> {

	private ArrayList<T> list = new ArrayList<T>();
	private final Map<String, T> map = new HashMap<String, T>();
	private final KeyGenerator<T> keyGenerator;
	

	public ListMap(KeyGenerator<T> keyHelper) {
		this.keyGenerator = keyHelper;
	}

	/**
	 * 
	 * @return list
	 */
	public ArrayList<T> getList() {
		return list;
	}
	
	
	/**
	 * @return keys of the indexed elements
	 */
	public Set<String> getAllKeys(){
		return map.keySet();
	}

	/**
	 * Returns the element identified by the String key
	 *
	 * @param key
	 *            the string key of the object to return
	 * @return the T object obtained from looking up the key
	 */
	public T getByKey(final String key) {
		// A stored null key still maps to an element, so containsKey is checked rather than a null
		// result.
		if (map.containsKey(key)) {
			return map.get(key);
		}
		// fall back to scanning the list and cache the match
		for (final T element : list) {
			final String elementKey = keyGenerator.getKey(element);
			if (StringUtils.equals(elementKey,key)) {
				map.put(key, element);
				return element;
			}
		}
		return null;
	}

	/**
	 * sets the ArrayList to the value passed
	 *
	 * @param newList
	 * @throws IllegalArgumentException
	 */

	public void setList(ArrayList<T> newList) {
		Validate.notNull(newList, "newList cannot be null");

		map.clear();
		// The given list is kept, not copied; changes the caller makes to it later bypass the
		// index.
		list = newList;

		for (final T element : list) {
			map.put(keyGenerator.getKey(element), element);
		}
	}

	/**
	 * adds all the elements to the array list
	 *
	 * @param elements
	 *            collection of elements to be added to the array list
	 * @throws IllegalArgumentException
	 */

	public void addAll(final Collection<T> elements) {
		Validate.notNull(elements, "elements cannot be null");

		for (final T element : elements) {
			this.add(element);
		}
	}

	/**
	 * adds element to the array list
	 * 
	 * @param element
	 *            element to be added to the array list
	 * @throws IllegalArgumentException
	 */

	public void add(final T element) {
		Validate.notNull(element, "element cannot be null");

		// The index is updated before the list, so an exception from getKey leaves both unchanged.
		map.put(keyGenerator.getKey(element), element);

		list.add(element);
	}

	/**
	 * Clears everything in the array list
	 * 
	 */
	public void clear() {
		map.clear();
		list.clear();
	}

	/**
	 * removes the element from the array list
	 * 
	 * @param element
	 *            element to be removed from the array list
	 * @return boolean indicating whether the element was there in the array
	 *         list to be removed or not
	 * @throws IllegalArgumentException
	 */

	public boolean remove(final T element) {
		Validate.notNull(element, "element cannot be null");

		// Drops the key even when another element with the same key is still listed; getByKey
		// later recovers it by scanning.
		map.remove(keyGenerator.getKey(element));

		if (list.contains(element)) {
			// List removal uses equals, so it removes the first equal element, which may differ
			// from the indexed one.
			list.remove(element);
			return true;
		}

		return false;
	}

	/**
	 * removes the first element with the given key from the array list
	 * 
	 * @param key
	 *            key of the element to be removed from the array list
	 * @return boolean indicating whether the element was there in the array
	 *         list to be removed or not
	 */
	
	public boolean removeByKey(String key) {
		// The key leaves the index even if later elements share it; getByKey rescans the list for
		// them.
		map.remove(key);
		boolean found = false;
		
		for(int i=0; i<list.size(); i++) {
			T element = list.get(i);
			if(StringUtils.equals(keyGenerator.getKey(element), key)){
				found = true;
				list.remove(i);
				break;
			}
		}
		return found;
	}
	
	public int size() {
		return list.size();
	}
}
