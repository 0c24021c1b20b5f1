/*
 * Runtime-retained method marker whose value is the space-separated command pattern that
 * CommandRegistry registers the method under.
 */
package de.tordalor.core.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.NonNull;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandMethod {

    @NonNull String value();

}
