/*
 * Registers this test instance as a listener and fires two events. The expected order shows start
 * handlers running by ascending priority: -1, then the default, then 5. A handler that throws does
 * not stop the later ones, and each event type reaches only the handlers for that type.
 */
package de.tordalor.core.api.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.tordalor.core.api.Server;
import de.tordalor.core.api.Wrapper;
import de.tordalor.core.api.events.events.server.ServerStartEvent;
import de.tordalor.core.api.events.events.server.ServerStopEvent;
import de.tordalor.core.server.ServerGroup;
import de.tordalor.core.server.ServerType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EventManagerTest {

    /**
     * Records the order in which handlers ran.
     */
    final List<String> calls = new ArrayList<>();

    @EventHandler(priority = 5)
    void late(ServerStartEvent event) {
        calls.add("late " + event.getServer().getName());
    }

    @EventHandler(priority = -1)
    void failing(ServerStartEvent event) {
        calls.add("failing");
        // If callEvent passed this exception on, the test would end here, so the later entries
        // show that it is caught.
        throw new IllegalStateException("handler failed");
    }

    /**
     * Without a priority this handler runs between -1 and 5.
     */
    @EventHandler
    void early(ServerStartEvent event) {
        calls.add("early");
    }

    @EventHandler
    void stopped(ServerStopEvent event) {
        calls.add("stopped " + event.getServer().getName());
    }

    @Test
    void handlersRunByPriorityAndAFailureStopsNoOther() {
        EventManager manager = new EventManager();
        manager.registerEvent(this);
        Server server = new Server("Lobby-1", UUID.randomUUID(), new ServerGroup("Lobby", ServerType.SERVER, 512, false, null, 1, true, false, "", 20, "java"),
            25700, new Wrapper("Wrapper-1", true, 0, 0, 0, 0), "", true);

        manager.callEvent(new ServerStartEvent(server));
        manager.callEvent(new ServerStopEvent(server));
        // The stop event reaches only its own handler, after every start handler.
        assertEquals(List.of("failing", "early", "late Lobby-1", "stopped Lobby-1"), calls);
    }
}
