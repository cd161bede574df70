package com.wellato.adapter.annotations.connection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an adapter that receives a shared resource from the framework (for example the
 * HTTP client of the server) instead of creating its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Resource {

    /** The kinds of resources the framework hands to adapters. */
    enum ResourceType {
        HTTP_CLIENT,
        CLASS_LOADER,
        DATA_SOURCE
    }

    ResourceType value();
}
