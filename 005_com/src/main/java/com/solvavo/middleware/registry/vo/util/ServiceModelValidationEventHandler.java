/*
 * Records each JAXB validation event as a ValidationError holding its message, linked exception
 * text and line number, and returns true so unmarshalling goes on; getValidationResult returns the
 * handler's own list, not a copy.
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
		ValidationErrorImpl entry = new ValidationErrorImpl();
		entry.setMessage(event.getMessage());
		entry.setException(event.getLinkedException().toString());
		entry.setLineNumber(event.getLocator().getLineNumber());

		errorEntries.add(entry);

		return true;
	}

	public List<ValidationError> getValidationResult() {
		return errorEntries;
	}
}
