package de.tordalor.core.api.events;

/**
 * Basic Event
 *
 */
public abstract class Event {
}
