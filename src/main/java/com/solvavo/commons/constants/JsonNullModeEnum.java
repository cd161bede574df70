package com.solvavo.commons.constants;

/**
 * How a JSON null read from a backend response is passed on (server setting
 * XPathProperties.JSON_NULL_MODE): left out, or written as the string "null".
 */
public enum JsonNullModeEnum {
    IGNORE_NULL,
    STRINGIFIED_NULL
}
