package com.wellato.middleware.apps.model.userproperties;

/**
 * One response header name and value pair.
 */
public class ResponseHeader {

    private String name;
    private String value;

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param headerValue the value to set
     */
    public void setValue(String headerValue) {
        // The parameter name differs from the field; the value is stored as given, with no
        // trimming or null check.
        this.value = headerValue;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param headerKey the name to set
     */
    public void setName(String headerKey) {
        this.name = headerKey;
    }

}
