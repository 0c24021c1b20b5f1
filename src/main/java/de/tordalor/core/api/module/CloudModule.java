/*
 * Base class each loadable module extends. After the loader creates the instance, enable injects
 * the module info, data folder, host managers and ModuleApi, then calls onEnable. The getters
 * expose these injected objects, which stay null until enable has run. onDisable and onReload are
 * declared for the module to implement but are not called here.
 */
package de.tordalor.core.api.module;

import de.tordalor.core.api.events.EventManager;
import de.tordalor.core.command.CommandManager;
import de.tordalor.core.server.files.ServerJarManager;

import java.io.File;

import lombok.Getter;

@Getter
public abstract class CloudModule {

    private ModuleInfo moduleInfo;
    private File dataFolder;
    private EventManager eventManager;
    private CommandManager commandManager;
    private ServerJarManager serverJarManager;
    private ModuleApi moduleApi;

    public abstract void onEnable();

    public abstract void onDisable();

    public abstract void onReload();

    /**
     *
     * @param moduleInfo info of module
     * @param dataFolder datafolder of module
     * @param eventManager available EventManager
     * @param commandManager available CommandManager
     * @param serverJarManager available ServerJarManager
     * @param moduleApi ModuleApi
     */
    protected final void enable(final ModuleInfo moduleInfo,
                        final File dataFolder,
                         final EventManager eventManager,
                         final CommandManager commandManager,
                         final ServerJarManager serverJarManager,
                         final ModuleApi moduleApi) {
        // A non-null dataFolder marks the module as already enabled, so repeat calls are ignored
        // and onEnable runs once; enabling with a null dataFolder leaves this guard open.
        if (this.dataFolder != null) {
            return;
        }
        this.moduleInfo = moduleInfo;
        this.dataFolder = dataFolder;
        this.eventManager = eventManager;
        this.commandManager = commandManager;
        this.serverJarManager= serverJarManager;
        this.moduleApi= moduleApi;
        // onEnable runs last, after every field is set, so it can already use all the getters.
        this.onEnable();
    }

}
