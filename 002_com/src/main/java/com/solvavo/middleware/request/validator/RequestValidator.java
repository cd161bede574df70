/*
 * Contract for request validators. validateRequest throws on the first failed check.
 * postValidation then fills the context with derived values and reads metadata that
 * validateRequest checked, so callers run validateRequest first.
 */
package com.solvavo.middleware.request.validator;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.RequestContext;

import javax.servlet.http.HttpServletRequest;

public interface RequestValidator {
    void validateRequest(RequestContext requestContext) throws MiddlewareException;
    void postValidation(HttpServletRequest request, RequestContext requestContext) throws AppRegistryException;
}
