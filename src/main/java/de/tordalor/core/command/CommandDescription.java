/*
 * Runtime-retained method marker; CommandRegistry reads its text and stores it on the
 * CommandMethodPair as the command description.
 */
package de.tordalor.core.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.NonNull;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandDescription {

    @NonNull String value();

}
