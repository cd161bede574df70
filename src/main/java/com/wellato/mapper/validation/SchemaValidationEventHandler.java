package com.wellato.mapper.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;

/**
 * Collects the schema problems of an unmarshalling instead of stopping at the first one, so every
 * problem can be reported. Fatal errors still stop it.
 */
public class SchemaValidationEventHandler implements ValidationEventHandler {

    private final List<ValidationError> errors = new ArrayList<>();

    @Override
    public boolean handleEvent(ValidationEvent event) {
        ValidationEventLocator locator = event.getLocator();
        errors.add(new ValidationError(severity(event.getSeverity()), event.getMessage(),
                locator != null ? locator.getLineNumber() : -1, locator != null ? locator.getColumnNumber() : -1));
        return event.getSeverity() != ValidationEvent.FATAL_ERROR;
    }

    /**
     * The problems found so far, in order.
     */
    public List<ValidationError> getValidationResult() {
        return Collections.unmodifiableList(errors);
    }

    private static String severity(int severity) {
        switch (severity) {
            case ValidationEvent.WARNING:
                return "Warning";
            case ValidationEvent.FATAL_ERROR:
                return "Fatal Error";
            default:
                return "Error";
        }
    }
}
