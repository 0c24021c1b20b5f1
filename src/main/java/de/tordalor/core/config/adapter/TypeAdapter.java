/*
 * Combines Gson's serializer and deserializer, so one object handles both directions for a type.
 */
package de.tordalor.core.config.adapter;

import de.tordalor.bridge.libs.gson.JsonDeserializer;
import de.tordalor.bridge.libs.gson.JsonSerializer;

public interface TypeAdapter<T> extends JsonDeserializer<T>, JsonSerializer<T> {
}
