/*
 * Callback contract a subject uses to push a changed property name and its new value to listeners.
 */
package com.solvavo.middleware.services.observer;

import com.solvavo.middleware.services.subject.Subject;

public interface Observer {

	public void update(String propName, String propNewValue);
	
	public void setSubject(Subject sub);
	
}
