package com.wellato.foundation.common.enums;

/**
 * Date patterns (SimpleDateFormat) of query values.
 */
public enum DateFormatter {

    DATE("yyyy-MM-dd");

    private final String name;

    DateFormatter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
