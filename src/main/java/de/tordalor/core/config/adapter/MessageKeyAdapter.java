/*
 * Converts MessageKey constants to lower-case JSON strings and back. Reading upper-cases the text
 * first, so "motd" and "MOTD" both give MessageKey.MOTD. A name that matches no constant makes
 * valueOf throw IllegalArgumentException.
 */
package de.tordalor.core.config.adapter;

import de.tordalor.bridge.libs.gson.JsonDeserializationContext;
import de.tordalor.bridge.libs.gson.JsonElement;
import de.tordalor.bridge.libs.gson.JsonParseException;
import de.tordalor.bridge.libs.gson.JsonPrimitive;
import de.tordalor.bridge.libs.gson.JsonSerializationContext;
import de.tordalor.core.config.MessageKey;

import java.lang.reflect.Type;

public class MessageKeyAdapter implements TypeAdapter<MessageKey> {

    @Override
    public MessageKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return MessageKey.valueOf(json.getAsString()
                                      .toUpperCase());
    }

    @Override
    public JsonElement serialize(MessageKey src, Type typeOfSrc, JsonSerializationContext context) {
        // For example, GROUP_LIST_MESSAGE is written as "group_list_message".
        return new JsonPrimitive(src.name()
                                     .toLowerCase());
    }
}
