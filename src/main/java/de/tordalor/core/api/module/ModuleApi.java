/*
 * Contract through which a module drives the cloud: servers, server groups, templates, server
 * jars, Java runtimes, players, wrappers, MOTD, maintenance and other modules. Queries return JSON
 * trees from the bundled Gson copy, most actions return a ModuleApiResult whose status separates
 * success from not found, conflict or invalid input, and execute, stop and start return a plain
 * boolean. An implementation reaches each module through CloudModule.enable and its getModuleApi
 * getter. Parameters annotated Nullable may be passed as null.
 */
package de.tordalor.core.api.module;

import de.tordalor.bridge.libs.gson.JsonArray;
import de.tordalor.bridge.libs.gson.JsonObject;

import java.io.InputStream;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.NonNull;

import org.jetbrains.annotations.Nullable;

public interface ModuleApi {

    JsonArray getServerStats(int i);

    boolean execute(String server, String cmd);

    boolean stop(String server);

    boolean start(String group, int count);

    /**
     * The server name may be null here, unlike in the calls that act on one server.
     */
    JsonArray getServerInfos(@Nullable String server);

    JsonArray getServerGroupsInfos(@Nullable String group);

    /**
     * Console output comes back as an array of strings.
     */
    String[] getServerConsole(@NonNull String serverName);

    JsonObject getOverview();

    ModuleApiResult kill(@NonNull String serverName);

    ModuleApiResult restart(@NonNull String serverName);

    ModuleApiResult saveServerToTemplate(@NonNull String serverName, @NonNull String templateName);

    JsonArray getTemplates();

    /**
     * The path may be null when listing or deleting, but templateFile, writeTemplateFile and
     * createTemplateFolder require one.
     */
    ModuleApiResult listTemplateFiles(@NonNull String group, @NonNull String template, @Nullable String path);

    ModuleApiResult templateFile(@NonNull String group, @NonNull String template, @NonNull String path);

    ModuleApiResult writeTemplateFile(@NonNull String group, @NonNull String template, @NonNull String path, @NonNull InputStream content);

    ModuleApiResult createTemplateFolder(@NonNull String group, @NonNull String template, @NonNull String path);

    ModuleApiResult deleteTemplateFile(@NonNull String group, @NonNull String template, @Nullable String path);

    /**
     * The Optional may be empty; the handle is an AutoCloseable, so a caller can end the
     * subscription with close or try-with-resources.
     */
    Optional<AutoCloseable> subscribeConsole(@NonNull String server, @NonNull Consumer<String> consumer);

    JsonArray getServerJars();

    /**
     * Only node may be null; memory, maxPlayers and the two flags are primitives and always carry
     * a value.
     */
    ModuleApiResult createServerGroup(@NonNull String group,
                                      @NonNull String template,
                                      int memory,
                                      boolean staticServer,
                                      @Nullable String node,
                                      int maxPlayers,
                                      boolean maintenance,
                                      @NonNull String serverJar);

    /**
     * Every setting is boxed, unlike createServerGroup's primitives, so each one can be passed as
     * null independently.
     */
    ModuleApiResult editServerGroup(@NonNull String group,
                                    @Nullable Integer memory,
                                    @Nullable Integer minServer,
                                    @Nullable Integer maxServer,
                                    @Nullable Boolean staticServer,
                                    @Nullable Boolean maintenance);

    JsonArray getJavaRuntimes();

    ModuleApiResult setServerGroupJavaRuntime(@NonNull String group, @NonNull String javaRuntime);

    JsonObject getMotd();

    /**
     * Either line may be null.
     */
    ModuleApiResult setMotd(@Nullable String line1, @Nullable String line2);

    String renderText(@NonNull String text);

    ModuleApiResult deleteServerGroup(@NonNull String group);

    ModuleApiResult syncServerGroupTemplate(@NonNull String group);

    JsonArray getPlayers();

    /**
     * The reason may be null.
     */
    ModuleApiResult kickPlayer(@NonNull UUID uuid, @Nullable String reason);

    ModuleApiResult messagePlayer(@NonNull UUID uuid, @NonNull String message);

    JsonArray getWrappers();

    /**
     * The UUID may be null, while the wrapper name is required.
     */
    ModuleApiResult addWrapper(@NonNull String wrapperName, @Nullable UUID uuid);

    ModuleApiResult stopWrapper(@NonNull String wrapperName);

    boolean isMaintenance();

    void setMaintenance(boolean maintenance);

    JsonObject getModules();

    ModuleApiResult loadModule(@NonNull String moduleName);

    ModuleApiResult reloadModule(@NonNull String moduleName);

    ModuleApiResult disableModule(@NonNull String moduleName);

}
