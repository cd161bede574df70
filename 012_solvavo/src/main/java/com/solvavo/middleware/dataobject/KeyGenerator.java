/*
 * Derives the string key under which a ListMap indexes each element.
 */
package com.solvavo.middleware.dataobject;

interface KeyGenerator<T> {
	String getKey(T t);
}
