package de.tordalor.core.console;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Bounded, synchronized list of console lines. Listeners registered via
 * {@link #addListener(Consumer)} receive each line right after it is appended.
 */
public class LogList extends ArrayList<String> implements Serializable {

    private final int capacity;

    private transient volatile List<Consumer<String>> listeners;

    public LogList(int capacity) {
        this.capacity = capacity;
    }

    public LogList() {
        this.capacity = -1;
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized String[] toArray() {
        return super.toArray(new String[0]);
    }

    public synchronized List<String> snapshot() {
        return new ArrayList<>(this);
    }

    @Override
    public boolean add(String line) {
        synchronized (this) {
            // Removes the oldest entry once size reaches capacity, so 100 keeps up to 100 lines.
            if (capacity != -1 && this.size() >= this.capacity) {
                super.remove(0);
            }
            super.add(line);
        }
        // listeners are notified outside the lock
        List<Consumer<String>> current = this.listeners;
        if (current != null) {
            for (Consumer<String> listener : current) {
                try {
                    listener.accept(line);
                } catch (RuntimeException e) {
                    // A failing listener is only reported at debug level and does not stop the
                    // remaining listeners.
                    Console.debug("LogList listener failed: %s", e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Closing the returned handle removes the listener from the list it was added to.
     */
    public AutoCloseable addListener(Consumer<String> listener) {
        List<Consumer<String>> current = listeners();
        current.add(listener);
        return () -> current.remove(listener);
    }

    /** lazily so deserialized instances register listeners as well */
    private synchronized List<Consumer<String>> listeners() {
        // Created lazily because the field is transient and is null after deserialization.
        if (this.listeners == null) {
            this.listeners = new CopyOnWriteArrayList<>();
        }
        return this.listeners;
    }

}
