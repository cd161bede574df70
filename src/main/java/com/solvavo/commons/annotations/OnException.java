package com.solvavo.commons.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method of a custom data post processor that the server calls when the service failed;
 * its parameters are filled from the request context (see the context annotation on the
 * parameters), and a returned Result replaces the service result.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnException {
}
