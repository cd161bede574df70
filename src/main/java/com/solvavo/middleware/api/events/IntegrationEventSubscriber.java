package com.solvavo.middleware.api.events;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an {@link EventSubscriber} class (with a no-argument constructor) to be subscribed to the
 * given topics when the application starts and unsubscribed when it stops.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationEventSubscriber {

    String[] topics();
}
