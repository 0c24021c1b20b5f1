package de.tordalor.core.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.NonNull;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Argument {

    /**
     * name of the args
     *
     * @return name
     */
    @NonNull String value();

    /**
     * Key passed to getFieldSuggestions, matched against Suggestion.value of registered suggestion
     * methods; empty by default.
     */
    @NonNull String suggestions() default "";

    /**
     * If greedy is true the argument will get the whole String connected with whitespace
     * @return greedy
     */
    boolean greedy() default false;

}
