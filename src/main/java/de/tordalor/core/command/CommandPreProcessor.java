/*
 * Marks methods that CommandRegistry runs on each input line in turn, using their result as the
 * new line.
 */
package de.tordalor.core.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandPreProcessor {
}
