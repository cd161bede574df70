package com.wellato.mobilefabric.diagnosis;

/**
 * How a diagnosis engine runs the features of a request.
 */
public enum DiagExecutionStrategy {
    /** One feature after the other, on the calling thread. */
    BASIC
}
