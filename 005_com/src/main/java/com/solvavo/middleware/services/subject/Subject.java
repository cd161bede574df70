/*
 * Contract for registering and removing observers and broadcasting the current state to them.
 */
package com.solvavo.middleware.services.subject;

import com.solvavo.middleware.services.observer.Observer;

public interface Subject {

	public void registerObserver(Observer o);
	
	public void removeObserver(Observer o);
	
	public void notifyObservers();
	
}
