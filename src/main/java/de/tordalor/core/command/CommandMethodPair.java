/*
 * Holds one registered command: its pattern split into words, the target method and instance, and
 * the method's annotated arguments in declaration order. CommandRegistry calls canBeCommand or
 * canBeSuggestion to test typed words against the pattern, getSorter to rank candidates, then
 * parsArguments to build the invoke array. Each argument's word is found by locating "<name>" in
 * the pattern, so every Argument value must appear as a bracketed slot. Conversion handles
 * primitives, UUID and ServerType directly and otherwise defers to registered object parsers.
 */
package de.tordalor.core.command;

import de.tordalor.core.server.ServerType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

import org.jetbrains.annotations.Nullable;

public class CommandMethodPair {

    @Getter private final CommandRegistry commandRegistry;
    @Getter private final Object commandInstance;
    @Getter private final String pattern;
    @Getter private final Method method;
    @Getter private final String[] commandList;
    /**
     * Insertion follows parameter order, which parsArguments relies on to produce values in the
     * order invoke expects; parameters without Argument are left out.
     */
    @Getter private final LinkedHashMap<Argument, Class<?>> argumentOrder;
    @Getter @Nullable private final CommandDescription description;

    public CommandMethodPair(CommandRegistry commandRegistry, String pattern, Method method, Object commandInstance) {
        this(commandRegistry, pattern, method, commandInstance,null);
    }

    public CommandMethodPair(CommandRegistry commandRegistry, String pattern, Method method, Object commandInstance, @Nullable CommandDescription description) {
        this.commandRegistry = commandRegistry;
        this.pattern = pattern;
        this.method = method;
        this.commandInstance = commandInstance;
        this.description = description;
        // Splitting on single spaces, "give <player> <amount>" becomes ["give", "<player>",
        // "<amount>"].
        this.commandList = pattern.split(" ");

        this.argumentOrder = new LinkedHashMap<>();
        for (Parameter parameter : method.getParameters()) {
            Argument argument = parameter.getAnnotation(Argument.class);
            if(argument != null)
                this.argumentOrder.put(argument, parameter.getType());
        }
    }

    /**
     * Whole-line test used by executeCommand; words compare case-sensitively, and any pattern word
     * containing "<" accepts whatever is typed there.
     */
    public boolean canBeCommand(String[] args){
        // more words than the pattern without a greedy argument can't match; with one, the pattern
        // words are still checked
        if(args.length > this.commandList.length && this.argumentOrder.keySet().stream().noneMatch(Argument::greedy))
            return false;
        // fewer words than the pattern lack a literal word or an argument, so they can't match
        if(args.length < this.commandList.length)
            return false;
        for (int i = 0; i < this.commandList.length; i++) {
            // A word matches if equal or if the pattern word is an argument slot.
            if(!args[i].equals(this.commandList[i]) && !this.commandList[i].contains("<"))
                return false;
        }
        return true;
    }

    public boolean canBeSuggestion(String[] args){
        // The last typed word is still being completed, so only the words before it are checked;
        // pattern "give <player>" accepts ["give", "x", ""].
        if((args.length - 1) > this.commandList.length)
            return false;
        for (int i = 0; i < args.length -1; i++) {
            if(!args[i].equals(this.commandList[i]) && !this.commandList[i].contains("<"))
                return false;
        }
        return true;
    }

    public int getSorter(CommandMethodPair other) {
        // Pairs with fewer arguments sort first, so min picks the most specific match.
        return Integer.compare(this.argumentOrder.size(), other.argumentOrder.size());
    }

    /**
     * Each argument takes the word at its slot's position and converts it. A greedy String
     * argument joins its slot word and all later words with single spaces and ends parsing at
     * once. For example, pattern "say <msg>" with input ["say", "hello", "world"] gives "hello
     * world".
     */
    public Object[] parsArguments(String[] input){
        ArrayList<Object> list = new ArrayList<>();
        for (Map.Entry<Argument, Class<?>> entry : this.argumentOrder.entrySet()) {
            Argument argument = entry.getKey();
            if(argument.greedy()){
                if(entry.getValue().equals(String.class)){
                    int index = this.getIndexOf(this.commandList, "<"+argument.value()+">");
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = index; i < input.length; i++) {
                        stringBuilder.append(input[i]).append(" ");
                    }
                    // trim removes the space appended after the last word.
                    list.add(stringBuilder.toString().trim());
                    return list.toArray();
                }
                throw new RuntimeException("Greedy argument is not of type string!");
            }
            list.add(this.parsObject(input[getIndexOf(this.commandList, "<"+argument.value()+">")], entry.getValue()));
        }
        return list.toArray();
    }

    /**
     * Numbers and UUID throw on bad input, and only primitive classes match, not wrappers. An
     * unknown ServerType name, upper-cased first, yields null. Other classes use a parser
     * registered for that exact class, otherwise the raw word is returned.
     */
    private Object parsObject(String input, Class<?> clazz){
        if(clazz.equals(int.class)){
            return Integer.parseInt(input);
        }
        if(clazz.equals(boolean.class)){
            return Boolean.parseBoolean(input);
        }
        if(clazz.equals(long.class)){
            return Long.parseLong(input);
        }
        if(clazz.equals(float.class)){
            return Float.parseFloat(input);
        }
        if(clazz.equals(double.class)){
            return Double.parseDouble(input);
        }
        if(clazz.equals(short.class)){
            return Short.parseShort(input);
        }
        if(clazz.equals(UUID.class))
            return UUID.fromString(input);
        if(clazz.equals(ServerType.class)){
            try {
                return ServerType.valueOf(input.toUpperCase());
            }catch (Exception ignored){}
            return null;
        }
        HashMap<Class<?>, ArrayList<Map.Entry<Method, Object>>> objectParsers = this.commandRegistry.getObjectParsers();
        if(objectParsers.containsKey(clazz)){
            if(!objectParsers.get(clazz).isEmpty()){
                ArrayList<Map.Entry<Method, Object>> parsers = objectParsers.get(clazz);
                // The most recently registered parser for the class wins.
                var entry = parsers.get(parsers.size() - 1);
                try {
                    entry.getKey().setAccessible(true);
                    return entry.getKey().invoke(entry.getValue(), input);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return input;
    }

    /**
     * Returns the position of the first exact match, or -1.
     */
    private int getIndexOf(String[] strings, String item){
        for (int i = 0; i < strings.length; i++) {
            if(item.equals(strings[i]))
                return i;
        }
        return -1;
    }

}
