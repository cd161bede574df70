/*
 * Contract for keeping a list of Observers and pushing a change map to all of them.
 */
package com.solvavo.middleware.config;

import java.util.Map;

public interface Subject {
    public void registerObserver(Observer o);
    public void removeObserver(Observer o);
    public void notifyObservers(Map<String,Object>updatedMap);
}
