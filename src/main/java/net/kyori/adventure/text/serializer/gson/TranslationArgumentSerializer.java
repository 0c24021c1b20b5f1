/*
 * Converts translation arguments to and from JSON. Booleans and numbers are written as JSON
 * primitives, and components are delegated to the `Gson` instance's component adapter. On reading,
 * the next token decides the argument kind, and every token other than a boolean or a number is
 * parsed as a component.
 */
package net.kyori.adventure.text.serializer.gson;

import de.tordalor.bridge.libs.gson.Gson;
import de.tordalor.bridge.libs.gson.TypeAdapter;
import de.tordalor.bridge.libs.gson.stream.JsonReader;
import de.tordalor.bridge.libs.gson.stream.JsonWriter;

import java.io.IOException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.TranslationArgument;

final class TranslationArgumentSerializer extends TypeAdapter<TranslationArgument> {
  static TypeAdapter<TranslationArgument> create(final Gson gson) {
    // `nullSafe` handles JSON null itself, so `write` and `read` never receive null.
    return new TranslationArgumentSerializer(gson).nullSafe();
  }

  private final Gson gson;

  private TranslationArgumentSerializer(final Gson gson) {
    this.gson = gson;
  }

  @Override
  public void write(final JsonWriter out, final TranslationArgument value) throws IOException {
    final Object raw = value.value();
    // `Boolean` is matched before `Number`. Any value that is neither these nor a `Component`
    // throws.
    switch (raw) {
      case Boolean b -> out.value(b);
      case Number number -> out.value(number);
      case Component ignored -> this.gson.toJson(raw, SerializerFactory.COMPONENT_TYPE, out);
      default -> throw new IllegalStateException("Unable to serialize translatable argument of type " + raw.getClass() + ": " + raw);
    }
  }

  @Override
  public TranslationArgument read(final JsonReader in) throws IOException {
    return switch (in.peek()) {
      case BOOLEAN -> TranslationArgument.bool(in.nextBoolean());
      // Numbers are read through Gson's `Number` adapter rather than a fixed primitive type.
      case NUMBER -> TranslationArgument.numeric(this.gson.<Number>fromJson(in, Number.class));
      // Strings, objects and arrays all reach the component adapter.
      default -> TranslationArgument.component(this.gson.<ComponentLike>fromJson(in, SerializerFactory.COMPONENT_TYPE));
    };
  }
}
