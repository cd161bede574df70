package com.solvavo.middleware.servlet.listeners;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a javax.servlet.ServletContextListener that the composite listener instantiates (no-arg
 * constructor) after scanning the class path, and calls on context start and stop.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationServletContextListener {
}
