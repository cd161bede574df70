package com.wellato.adapter.annotations.connection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an adapter as a connection property the adapter needs (e.g. a URL or a
 * password); the framework lists these as the adapter's connection inputs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface ConnectionInputProperty {

    /** How the console shows (and stores) the property. */
    enum UIFieldType {
        TEXT,
        PASSWORD,
        NUMBER,
        BOOLEAN,
        FILE,
        DROPDOWN
    }

    String name();

    String displayName() default "";

    UIFieldType uiFieldType() default UIFieldType.TEXT;

    boolean required() default false;

    String defaultValue() default "";
}
