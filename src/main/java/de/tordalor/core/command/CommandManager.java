package de.tordalor.core.command;

import de.tordalor.core.api.module.CloudModule;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

/**
 * Tracks which objects each module registered, so a module's commands can be unregistered
 * together.
 */
public class CommandManager {

    @Getter
    private final HashMap<CloudModule, ArrayList<Object>> registeredCommands;

    private final CommandRegistry commandRegistry;

    protected CommandManager(CommandRegistry commandRegistry) {
        this.commandRegistry = commandRegistry;
        this.registeredCommands = new HashMap<>();
    }

    /**
     * Registers the commands of the object
     * @param cloudModule the module the commands belong to
     * @param object object to parsing commands
     */
    public void registerCommands(@NonNull CloudModule cloudModule, @NonNull Object object){
        // Creates the module's list on first registration; the same object registered twice is
        // stored and parsed twice.
        if(!this.registeredCommands.containsKey(cloudModule))
            this.registeredCommands.put(cloudModule, new ArrayList<>());
        this.registeredCommands.get(cloudModule).add(object);
        this.commandRegistry.addCommand(object);
    }

    /**
     * Unregister all commands of the cloudmodule
     * You can only unload commands when you registered them before (by using {@link #registerCommands(CloudModule, Object)})
     * @param cloudModule module to unload the cmds from
     */
    public void unregisterAllCommands(@NonNull CloudModule cloudModule){
        if(this.registeredCommands.containsKey(cloudModule)){
            // Iterates over a copy because unregisterCommands removes from the module's list while
            // looping.
            new ArrayList<>(this.registeredCommands.get(cloudModule))
                    .forEach(o -> this.unregisterCommands(cloudModule, o));
        }
    }

    /**
     * Unregister all commands and methods from one object
     * You can only unload commands when you registered them before (by using {@link #registerCommands(CloudModule, Object)})
     * @param cloudModule module to unload the cmds from
     * @param object the object to unregister all cmds
     */
    public void unregisterCommands(@NonNull CloudModule cloudModule, @NonNull Object object){
        // Matches by equals on the instance, so every command, preprocessor, suggestion and parser
        // of that object is removed, whatever module registered it.
        var removedCommands = this.commandRegistry.getCommands().stream()
                .filter(commandMethodePair -> commandMethodePair.getCommandInstance().equals(object))
                .toList();
        this.commandRegistry.getCommands().removeAll(removedCommands);

        var removeProcessors = this.commandRegistry.getCommandPreprocessors().stream()
                .filter(methodObjectEntry -> methodObjectEntry.getValue().equals(object))
                .toList();
        this.commandRegistry.getCommandPreprocessors().removeAll(removeProcessors);

        var removeSuggestions = this.commandRegistry.getSuggestions().stream()
                .filter(suggestionMethodePair -> suggestionMethodePair.getCommandInstance().equals(object))
                .toList();
        this.commandRegistry.getSuggestions().removeAll(removeSuggestions);

        // Flattens each parser class to (class, entry) pairs so matching entries can be removed
        // from their own list; emptied lists stay in the map.
        this.commandRegistry.getObjectParsers().entrySet().stream()
                .<Map.Entry<Class<?>, Map.Entry<Method, Object>>>mapMulti((classArrayListEntry, classEntryConsumer) ->
                        classArrayListEntry.getValue().forEach(methodObjectEntry ->
                                classEntryConsumer.accept(new AbstractMap.SimpleEntry<>(classArrayListEntry.getKey(), methodObjectEntry))))
                .filter(classEntryEntry -> classEntryEntry.getValue().getValue().equals(object))
                .toList()
                .forEach(classEntryEntry -> this.commandRegistry.getObjectParsers().get(classEntryEntry.getKey()).remove(classEntryEntry.getValue()));

        if(this.registeredCommands.containsKey(cloudModule))
            this.registeredCommands.get(cloudModule).remove(object);

    }
}
