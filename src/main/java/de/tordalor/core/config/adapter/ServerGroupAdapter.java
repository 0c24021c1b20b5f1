/*
 * Maps a ServerGroup to a flat JSON object with its own key names, and back again;
 * JsonConfiguration's Gson uses it. Both directions must agree on keys such as minServer,
 * deleteOldLogs, javaArgs and static, which differ from the getter names. Some keys are optional
 * or written only in certain cases, and the reader gives them defaults.
 */
package de.tordalor.core.config.adapter;

import de.tordalor.bridge.libs.gson.JsonDeserializationContext;
import de.tordalor.bridge.libs.gson.JsonElement;
import de.tordalor.bridge.libs.gson.JsonObject;
import de.tordalor.bridge.libs.gson.JsonParseException;
import de.tordalor.bridge.libs.gson.JsonSerializationContext;
import de.tordalor.core.server.ServerGroup;
import de.tordalor.core.server.ServerType;

import java.lang.reflect.Type;

public class ServerGroupAdapter implements TypeAdapter<ServerGroup> {

    @Override
    public ServerGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        // name, memory, type, minServer, javaArgs, static, maxPlayers and javaCommand are
        // required: if one is missing, get returns null and the next call throws
        // NullPointerException.
        String name = jsonObject.get("name")
            .getAsString();
        int memory = jsonObject.get("memory")
            .getAsInt();
        // The match is case-sensitive against the constant names, which is what serialize writes
        // through name().
        ServerType type = ServerType.valueOf(jsonObject.get("type")
                                                 .getAsString());
        int minServers = jsonObject.get("minServer")
            .getAsInt();

        // A proxy group is never a fallback, whatever the file says, and a missing isFallback also
        // counts as false.
        boolean fallback = type != ServerType.PROXY && jsonObject.has("isFallback") && jsonObject.get("isFallback")
            .getAsBoolean();
        boolean deleteLogs = jsonObject.has("deleteOldLogs") && jsonObject.get("deleteOldLogs")
            .getAsBoolean();
        String javaArguments = jsonObject.get("javaArgs")
            .getAsString();

        boolean staticServer = jsonObject.get("static")
            .getAsBoolean();

        // The wrapper is read only for static groups and is null otherwise, which matches
        // serialize writing it only for them.
        String wrapper = staticServer ? jsonObject.get("wrapper")
            .getAsString() : null;
        int maxPlayers = jsonObject.get("maxPlayers")
            .getAsInt();
        String javaCommand = jsonObject.get("javaCommand")
            .getAsString();

        ServerGroup group = new ServerGroup(name, type, memory, staticServer, wrapper, minServers, fallback, deleteLogs,
                                            javaArguments, maxPlayers, javaCommand);

        // customJar is written only when true, so a missing key means false.
        group.setCustomJar(
            jsonObject.has("customJar") && jsonObject.get("customJar")
                .getAsBoolean());

        return group;
    }

    @Override
    public JsonElement serialize(ServerGroup serverGroup, Type typeOfSrc, JsonSerializationContext context) {

        JsonObject object = new JsonObject();
        object.addProperty("name", serverGroup.getName());
        object.addProperty("memory", serverGroup.getMemory());
        object.addProperty(
            "type", serverGroup.getType()
                .name());
        object.addProperty("minServer", serverGroup.getMinServers());
        object.addProperty("deleteOldLogs", serverGroup.isRemoveOldLogs());
        object.addProperty("javaArgs", serverGroup.getJavaArguments());
        object.addProperty("maxPlayers", serverGroup.getMaxPlayers());
        object.addProperty("javaCommand", serverGroup.getJavaCommand());

        // Left out for proxies, because deserialize forces false for them anyway.
        if (serverGroup.getType() != ServerType.PROXY) {
            object.addProperty("isFallback", serverGroup.isFallback());
        }

        object.addProperty("static", serverGroup.isStaticServer());

        if (serverGroup.isCustomJar()) {
            object.addProperty("customJar", true);
        }

        if (serverGroup.isStaticServer()) {
            object.addProperty("wrapper", serverGroup.getWrapper());
        }

        return object;
    }
}
