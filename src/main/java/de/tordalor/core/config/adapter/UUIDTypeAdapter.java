/*
 * Converts UUIDs to and from JSON by using the UUID's standard text form as a JSON string
 * primitive.
 */
package de.tordalor.core.config.adapter;

import de.tordalor.bridge.libs.gson.JsonDeserializationContext;
import de.tordalor.bridge.libs.gson.JsonElement;
import de.tordalor.bridge.libs.gson.JsonParseException;
import de.tordalor.bridge.libs.gson.JsonPrimitive;
import de.tordalor.bridge.libs.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * A UUID is written as its string and read back from it.
 */
public class UUIDTypeAdapter implements TypeAdapter<UUID> {

    @Override
    public UUID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A string that is not in UUID form makes UUID.fromString throw IllegalArgumentException,
        // not JsonParseException.
        return UUID.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(UUID src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
