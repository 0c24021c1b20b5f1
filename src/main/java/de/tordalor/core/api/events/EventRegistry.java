/*
 * Pairs a listener object with one handler method and its priority; run makes the method
 * accessible, so private handlers work, then invokes it.
 */
package de.tordalor.core.api.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class EventRegistry {

    private Object object;
    private Method method;
    private int priority;


    protected void run(Event event) throws InvocationTargetException, IllegalAccessException {
        this.method.setAccessible(true);
        this.method.invoke(object, event);
    }

}
