package de.tordalor.core.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.NonNull;

/**
 * Marks a method taking one String and returning an instance of value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ObjectParser {

    /**
     *The class you want to return
     * @return the class the parser produces
     */
    @NonNull Class<?> value();
}
