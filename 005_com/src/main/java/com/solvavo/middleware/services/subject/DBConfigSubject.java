/*
 * Holds one property name and value pair and broadcasts it to registered observers. A caller
 * normally uses setPropValueState, which stores both values and then calls update on each observer
 * in registration order. The plain setters store a value without notifying anyone. getInstance
 * lazily creates one shared instance, but the public constructor still allows separate ones.
 */
package com.solvavo.middleware.services.subject;

import com.solvavo.middleware.services.observer.Observer;

import java.util.ArrayList;
import java.util.List;

public class DBConfigSubject implements Subject{

	private List<Observer> observerList = new ArrayList<Observer>();
	private static DBConfigSubject subject = null;
	
	
	private String propName;
	private String propNewValue;
	
	public DBConfigSubject(){
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getPropNewValue() {
		return propNewValue;
	}

	public void setPropNewValue(String propNewValue) {
		this.propNewValue = propNewValue;
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.services.subject.Subject#registerObserver(com.solvavo.middleware.services.observer.Observer)
	 */
	public void registerObserver(Observer o) {
		// Duplicates are not checked, so an observer registered twice receives every notification
		// twice.
		observerList.add(o);
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.services.subject.Subject#removeObserver(com.solvavo.middleware.services.observer.Observer)
	 */
	public void removeObserver(Observer o) {
		// Only the first entry equal to the argument is removed.
		if(observerList.contains(o))
			observerList.remove(o);
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.services.subject.Subject#notifyObservers()
	 */
	public void notifyObservers() {
		for(Observer observer : observerList){
			observer.update(propName, propNewValue);
		}
	}
	
	public void setPropValueState(String propName, String propNewValue){
		this.propName = propName;
		this.propNewValue = propNewValue;
		notifyObservers();
	}
	
	public static DBConfigSubject getInstance(){
		// The shared instance is created on the first call and reused afterwards.
		if(subject == null) 
			subject = new DBConfigSubject();
		return subject;
	}

}
