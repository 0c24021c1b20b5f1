/*
 * Binds a Suggestion annotation to its method and owning instance so CommandRegistry can invoke it
 * reflectively for completion strings.
 */
package de.tordalor.core.command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class SuggestionMethodePair {

    @Getter private Suggestion suggestion;
    @Getter private Method method;
    @Getter private Object commandInstance;

    @SuppressWarnings("unchecked")
    public List<String> getCompletion(){
        try {
            return (List<String>) this.method.invoke(this.commandInstance);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        // After a failed call the trace is printed and an empty list returned, so callers can
        // still addAll.
        return new ArrayList<>();
    }

}
