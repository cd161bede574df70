/*
 * Compares two objects by matching their Gson JSON strings.
 */
package com.solvavo.middleware.utilities;

import com.google.gson.Gson;

public class POJOComparator {
    public static boolean comparePOJO(Object obj1, Object obj2) {
        // Two nulls both serialize to "null", so they compare equal.
        return (new Gson().toJson(obj1).equals(new Gson().toJson(obj2)));
    }
}
