/*
 * Keeps elements in an insertion-ordered list plus a hash map from the key the KeyGenerator
 * derives for each, so they can be walked in order and found by key; add and remove update both,
 * and getByKey falls back to scanning the list.
 */
package com.solvavo.middleware.dataobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Helper to automatically handle map <> list correspondence
 */
class ListMap<T> implements Serializable
{
	private static final long serialVersionUID = -3149299564148705325L;
	private ArrayList<T> list = new ArrayList<>();
	private final Map<String, T> map = new HashMap<>();
	private final KeyGenerator<T> keyGenerator;
	
	public ListMap(KeyGenerator<T> keyGenerator)
	{
		this.keyGenerator = keyGenerator;
	}
	
	public ArrayList<T> getList()
	{
		return list;
	}
	
	public Set<String> getAllKeys(){
	    return map.keySet();
	}
	
	public T getByKey(String key)
	{
		if (map.containsKey(key))
		{
			return map.get(key);
		}
		
		// Finds elements that reached the list other than through add, such as through getList,
		// and caches them in the map.
		for (T element:list)
		{
			if (StringUtils.equals(keyGenerator.getKey(element), key))
			{
				map.put(key, element);
				return element;
			}
		}
		
		return null;
	}
	
	public void setList(ArrayList<T> newList)
	{
		Validate.notNull(newList, "newList cannot be null");
		map.clear();
		list = newList;
		for (T element:list)
		{
			map.put(keyGenerator.getKey(element), element);
		}
	}
	
	public void addAll(Collection<T> elements)
	{
		Validate.notNull(elements, "elements cannot be null");
		for (T element : elements)
		{
			add(element);
		}
	}
	
	public void add(T element)
	{
		Validate.notNull(element, "element cannot be null");
		// A duplicate key replaces the map entry while the list keeps both elements, so getByKey
		// returns the later one.
		map.put(keyGenerator.getKey(element), element);
		list.add(element);
	}

	public void clear()
	{
		map.clear();
		list.clear();
	}

	/**
	 * Remove element from list map.
	 * @param element
	 * @return true if found element and removed from list otherwise false 
	 */
	public boolean remove(T element)
	{
		Validate.notNull(element, "element cannot be null");
		map.remove(keyGenerator.getKey(element));
		if (list.contains(element))
		{
			list.remove(element);
			return true;
		}
		return false;
	}
	
	public boolean removeByKey(String key)
	{
		map.remove(key);
		boolean found = false;
		// Only the first list element with the key goes; with two elements keyed "a", the second
		// stays and getByKey("a") finds it again by scan.
		for(int i=0; i<list.size(); i++)
		{
			T element= list.get(i);
			if (StringUtils.equals(keyGenerator.getKey(element), key))
			{
				found= true;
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
