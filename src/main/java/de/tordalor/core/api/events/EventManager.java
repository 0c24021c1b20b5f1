/*
 * Routes events to listener methods by reflection. registerEvent scans one listener object for
 * annotated one-parameter methods and files each under its exact parameter class, and callEvent
 * looks up the event's exact runtime class and runs the matching handlers in ascending priority
 * order. Both methods share the registeredEvents map, so a handler is only reached once its
 * listener has been registered. A handler declared for a parent type such as WrapperEvent is not
 * run for a subclass event, because the lookup does not walk superclasses.
 */
package de.tordalor.core.api.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * EventManager to register and call events
 *
 */
public class EventManager {

    /**
     * The key is the handler's exact parameter class; the list grows on each registration and is
     * never pruned, so registering one listener twice makes its handlers run twice.
     */
    private final HashMap<Class<? extends Event>, ArrayList<EventRegistry>> registeredEvents = new HashMap<>();

    /**
     * register event
     *
     * @param eventListener object to call method
     */
    public void registerEvent(final Object eventListener) {
        // getDeclaredMethods includes private methods but not inherited ones, and its order is
        // unspecified, so equal-priority handlers from one listener have no fixed order.
        for (var method : eventListener.getClass().getDeclaredMethods()) {
            final var annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) {
                final var parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == 1) {
                    final var clazz = parameterTypes[0];
                    // Accepts Event itself and any class whose top ancestor below Object is Event;
                    // interfaces and primitives return themselves from getTotalSuperClass and are
                    // skipped.
                    if (this.getTotalSuperClass(clazz).equals(Event.class)) {
                        final Class<? extends Event> eventClass = (Class<? extends Event>) clazz;
                        if (!this.registeredEvents.containsKey(eventClass))
                            this.registeredEvents.put(eventClass, new ArrayList<>());
                        this.registeredEvents.get(eventClass).add(new EventRegistry(eventListener, method, annotation.priority()));
                    }
                }
            }
        }
    }

    /**
     * get total superclass of class
     *
     * @param clazz class
     * @return total superclass
     */
    private Class<?> getTotalSuperClass(final Class<?> clazz) {
        // Climbs until the next superclass is Object or null, returning the last class before it;
        // for WrapperConnectedEvent the chain WrapperEvent, Event, Object yields Event.
        var lastClass = clazz;
        var superclass = clazz.getSuperclass();
        while (superclass != null && superclass != Object.class) {
            lastClass = superclass;
            superclass = superclass.getSuperclass();
        }
        return lastClass;
    }

    /**
     * call event
     *
     * @param event event to call
     */
    public void callEvent(final Event event) {
        final Class<? extends Event> eventClass = (Class<? extends Event>) event.getClass();
        if (this.registeredEvents.containsKey(eventClass)) {
            // Sorting is ascending, so priorities 5, -1 and 0 run in the order -1, 0, 5; the
            // stream sort is stable, so equal priorities keep registration order.
            this.registeredEvents.get(eventClass).stream().sorted(Comparator.comparingInt(EventRegistry::getPriority)).forEach(eventRegistry -> {
                try {
                    eventRegistry.run(event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            });
        }
    }

}
