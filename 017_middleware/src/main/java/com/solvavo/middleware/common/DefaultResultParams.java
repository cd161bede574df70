package com.solvavo.middleware.common;

/**
 * Enum for the default result keys and values
 * 
 *
 */
public enum DefaultResultParams {
    /**
     * Keys the framework puts in default results; the constant names are the key text.
     */
    httpStatusCode, cacheid, opstatus;
}
