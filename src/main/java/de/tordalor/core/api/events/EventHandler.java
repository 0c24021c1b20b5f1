/*
 * Marks a listener method for EventManager.registerEvent, kept at runtime so reflection can read
 * it; priority orders the calls.
 */
package de.tordalor.core.api.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    int priority() default 0;

}
