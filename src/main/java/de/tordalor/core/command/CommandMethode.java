/*
 * Deprecated marker, read by CommandRegistry only when CommandMethod is absent; its value serves
 * as the same command pattern.
 */
package de.tordalor.core.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.NonNull;

@Deprecated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandMethode {

    @NonNull String value();

}
