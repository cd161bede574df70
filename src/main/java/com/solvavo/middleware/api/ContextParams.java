package com.solvavo.middleware.api;

/**
 * Names of the values that can be injected into an annotated parameter of custom pre/post
 * processor code. DEFAULT means the value is chosen by the parameter type.
 */
public enum ContextParams {
    DEFAULT,
    CONFIGMAP,
    REQUEST,
    INPUT,
    RESPONE,
    RESULT
}
