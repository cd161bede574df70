package com.solvavo.middleware.servlet;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a javax.servlet.Servlet that the composite servlet manager loads by class-path scanning
 * and maps to the given URL patterns.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationCustomServlet {

    String[] urlPatterns();
}
