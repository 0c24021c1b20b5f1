/*
 * Runtime-visible field annotation that describes a column: its name, a length of 255 unless set,
 * nullability, whether it is the id, and whether it is stored as JSON.
 */
package de.tordalor.core.database.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.NonNull;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DatabaseValue {
  @NonNull
  String valueName() default "";

  int length() default 255;

  boolean canBeNull() default false;

  boolean id() default false;

  boolean serializeAsJson() default false;
}
