/*
 * Collects annotated methods of registered objects into four stores: commands, suggestion
 * providers, input preprocessors and per-class object parsers. addCommand scans only the object's
 * own declared methods; a command or suggestion method is filed once, while any other method may
 * be both preprocessor and parser. executeCommand pipes input through the preprocessors and
 * invokes the matching command with the fewest arguments, and getCommandsWithInput lists
 * candidates for partial input. The stores are returned mutable, and the CommandManager created
 * here removes entries from them directly.
 */
package de.tordalor.core.command;

import de.tordalor.core.console.Console;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

public class CommandRegistry {

    @Getter private final ArrayList<CommandMethodPair> commands;
    @Getter private final ArrayList<SuggestionMethodePair> suggestions;
    @Getter private final ArrayList<Map.Entry<Method, Object>> commandPreprocessors;
    @Getter private final HashMap<Class<?>, ArrayList<Map.Entry<Method, Object>>> objectParsers;
    @Getter private final CommandManager commandManager;

    public CommandRegistry(){
        this.commands = new ArrayList<>();
        this.suggestions = new ArrayList<>();
        this.commandPreprocessors = new ArrayList<>();
        this.objectParsers = new HashMap<>();
        this.commandManager = new CommandManager(this);

    }

    /**
     * CommandMethod wins when both annotations are present; null means the method is not a
     * command.
     */
    private static String commandPattern(Method method){
        CommandMethod command = method.getAnnotation(CommandMethod.class);
        if(command != null)
            return command.value();
        CommandMethode old = method.getAnnotation(CommandMethode.class);
        return old == null ? null : old.value();
    }

    public void addCommand(@NonNull Object commandInstance){
        Method[] methods = commandInstance.getClass().getDeclaredMethods();
        Arrays.stream(methods).forEach(methode -> {
            String pattern = commandPattern(methode);
            if(pattern != null){
                methode.setAccessible(true);
                CommandDescription description = methode.getAnnotation(CommandDescription.class);
                this.commands.add(new CommandMethodPair(this, pattern, methode, commandInstance, description));
                // Returning here keeps a command method from also being filed as suggestion,
                // preprocessor or parser.
                return;
            }
            Suggestion suggestion = methode.getAnnotation(Suggestion.class);
            if(suggestion != null){
                methode.setAccessible(true);
                this.suggestions.add(new SuggestionMethodePair(suggestion, methode, commandInstance));
                return;
            }

            // No return follows, so one method can be both preprocessor and parser.
            CommandPreProcessor commandPreProcessor = methode.getAnnotation(CommandPreProcessor.class);
            if (commandPreProcessor != null) {
                methode.setAccessible(true);
                this.commandPreprocessors.add(new AbstractMap.SimpleEntry<>(methode, commandInstance));
            }

            ObjectParser parser = methode.getAnnotation(ObjectParser.class);
            if (parser != null) {
                methode.setAccessible(true);
                if(!this.objectParsers.containsKey(parser.value())){
                    this.objectParsers.put(parser.value(), new ArrayList<>());
                }
                this.objectParsers.get(parser.value())
                        .add(new AbstractMap.SimpleEntry<>(methode, commandInstance));
            }
        });
    }

    /**
     * Concatenates completions of every provider whose key matches exactly, in registration order;
     * duplicates stay, and an unknown key gives an empty list.
     */
    public List<String> getFieldSuggestions(String suggestion){
        ArrayList<String> back = new ArrayList<>();
        this.suggestions.stream()
                .filter(suggestionMethodePair -> suggestionMethodePair.getSuggestion().value().equals(suggestion))
                .map(SuggestionMethodePair::getCompletion)
                .forEach(back::addAll);
        return back;
    }

    public List<CommandMethodPair> getCommandsWithInput(String input){
        // Limit -1 keeps trailing empty words, so "give " yields ["give", ""] and index 1 is the
        // empty word being typed, which every pattern word starts with.
        String[] command = input.split(" ", -1);
        int index = command.length - 1;
        if(index != -1)
            return this.commands.stream()
                    .filter(pair -> pair.getCommandList().length > index)
                    .filter(pair -> pair.getCommandList()[index].startsWith(command[index]) || pair.getCommandList()[index].contains("<"))
                    .filter(pair -> pair.canBeSuggestion(command))
                    .sorted(CommandMethodPair::getSorter)
                    .toList();
        return this.commands.stream()
                .filter(pair -> pair.getCommandList().length > 0)
                .filter(pair -> pair.getCommandList()[0].startsWith(input) || pair.getCommandList()[0].contains("<"))
                .sorted(CommandMethodPair::getSorter)
                .toList();
    }

    public void executeCommand(String input){
        // Each preprocessor receives the previous one's output; one that fails prints its trace
        // and leaves the input unchanged.
        for (Map.Entry<Method, Object> commandPreprocessor : this.commandPreprocessors) {
            try {
                input = commandPreprocessor.getKey().invoke(commandPreprocessor.getValue(), input).toString();
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Without a limit, trailing empty words are dropped, so "stop " matches like "stop".
        String[] command = input.split(" ");
        this.commands.stream()
                .filter(pair -> pair.canBeCommand(command))
                .min(CommandMethodPair::getSorter)
                .ifPresentOrElse(pair -> {
                    try {
                        // Exceptions from the command arrive wrapped and are only printed, but a
                        // conversion failure in parsArguments, such as NumberFormatException, is
                        // not caught and leaves executeCommand.
                        pair.getMethod().invoke(pair.getCommandInstance(), pair.parsArguments(command));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }, () -> Console.error("This command does not exist!"));
    }

}
