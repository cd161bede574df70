/*
 * Records each JAXB validation event as an error entry holding its message, linked exception text
 * and line number, then lets validation continue, so that every problem can be read afterwards
 * from one list.
 */
package com.solvavo.middleware.registry.vo.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;

public class ServiceModelValidationEventHandler implements
		ValidationEventHandler {

	private List<ValidationError> errorEntries = new ArrayList<ValidationError>();

	@Override
	public boolean handleEvent(ValidationEvent event) {
		// An event may lack a linked exception or a locator; the matching fields are then left
		// unset.
		ValidationErrorImpl entry = new ValidationErrorImpl();
		entry.setMessage(event.getMessage());
		if (event.getLinkedException() != null) {
			entry.setException(event.getLinkedException().toString());
		}
		if (event.getLocator() != null) {
			entry.setLineNumber(event.getLocator().getLineNumber());
		}

		errorEntries.add(entry);

		// Returning true tells JAXB to carry on after every event, so a single pass collects all
		// errors rather than stopping at the first.
		return true;
	}

	public List<ValidationError> getValidationResult() {
		// The live list is returned, so later events also show up in it.
		return errorEntries;
	}
}
