/*
 * Marks a no-argument method returning strings as a completion source; the value is the key
 * getFieldSuggestions matches.
 */
package de.tordalor.core.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.NonNull;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Suggestion {

    @NonNull String value();
}
