/*
 * Concrete NDC builder that adds nothing to AbstractNDCBuilder.
 */
package com.solvavo.middleware.common;

public class HttpNDCBuilder extends AbstractNDCBuilder {
}
