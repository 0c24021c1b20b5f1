/*
 * Runtime-visible type annotation that attaches a table name to a class so it can be read by
 * reflection.
 */
package de.tordalor.core.database.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.NonNull;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseData {
  @NonNull
  String tableName();
}
