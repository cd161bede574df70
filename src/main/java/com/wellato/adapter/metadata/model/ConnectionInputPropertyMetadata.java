/*
 * Describes one connection property for the console, built either through the setters or from a
 * ConnectionInputProperty annotation by from, which turns the annotation's empty strings into
 * fallbacks.
 */
package com.wellato.adapter.metadata.model;

import com.wellato.adapter.annotations.connection.ConnectionInputProperty;

/**
 * A connection property an adapter asks for (e.g. a URL, a user, a key file), with how the console
 * shows it and its default.
 */
public class ConnectionInputPropertyMetadata implements ConnectionInput {

    private final String name;
    private String displayName;
    /**
     * TEXT until a setter or the annotation says otherwise.
     */
    private ConnectionInputProperty.UIFieldType uiFieldType = ConnectionInputProperty.UIFieldType.TEXT;
    private boolean required;
    private String defaultValue;

    public ConnectionInputPropertyMetadata(String name) {
        this.name = name;
    }

    /** Metadata of a field annotated with {@link ConnectionInputProperty}. */
    public static ConnectionInputPropertyMetadata from(ConnectionInputProperty annotation) {
        ConnectionInputPropertyMetadata metadata = new ConnectionInputPropertyMetadata(annotation.name());
        // An empty annotation displayName falls back to the name, e.g. name "url" with displayName
        // "" shows "url".
        metadata.setDisplayName(annotation.displayName().isEmpty() ? annotation.name() : annotation.displayName());
        metadata.setUiFieldType(annotation.uiFieldType());
        metadata.setRequired(annotation.required());
        // An empty annotation default is stored as null, so null means "no default".
        metadata.setDefaultValue(annotation.defaultValue().isEmpty() ? null : annotation.defaultValue());
        return metadata;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // Instances built only with the constructor still show their name as the label.
        return displayName == null ? name : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ConnectionInputProperty.UIFieldType getUiFieldType() {
        return uiFieldType;
    }

    public void setUiFieldType(ConnectionInputProperty.UIFieldType uiFieldType) {
        this.uiFieldType = uiFieldType;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
