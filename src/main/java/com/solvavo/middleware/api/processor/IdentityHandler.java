package com.solvavo.middleware.api.processor;

/**
 * Identity of the caller of the current request, as the identity service reported it.
 */
public interface IdentityHandler {

    String getUserId();

    String getAccountId();

    /**
     * @return true when the caller may call the resource with the HTTP method
     */
    boolean hasPermission(String resourcePath, String httpMethod);
}
