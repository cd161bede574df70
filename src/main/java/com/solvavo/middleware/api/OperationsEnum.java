package com.solvavo.middleware.api;

/**
 * The operations of an object service. Kept for older custom code; it does not cover every HTTP
 * method.
 */
public enum OperationsEnum {
    get,
    create,
    update,
    partialupdate,
    delete
}
