package com.solvavo.middleware.servlet.filters;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a javax.servlet.Filter that the composite filter picks up by class-path scanning (see
 * AnnotationParsingUtil). Filters run in ascending filterOrder. A filter applies to the requests of
 * the servlets named in servletNames; with no servlet names it is mapped by urlPatterns, else by
 * filterName, else by its simple class name. defaultFilter marks the middleware's own filters, as
 * opposed to filters added by custom code.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationCustomFilter {

    int filterOrder();

    String[] servletNames() default {};

    String[] urlPatterns() default {};

    String filterName() default "";

    boolean defaultFilter() default false;
}
