package com.wellato.mobilefabric.diagnosis;

/**
 * Type of the value of a diagnosis parameter (the value itself is always sent as text).
 */
public enum DiagParameterType {
    STRING,
    INTEGER,
    LONG,
    DOUBLE,
    BOOLEAN
}
