/*
 * Drives the server manager through the life of game servers without any wrapper process.
 * TestServer only moves its lifecycle, so the tests call finishStop and tick by hand where the
 * running system would get a wrapper confirmation or a timer. The tests cover naming, port choice
 * with freed and blocked ports, restarting the last server of a group with a minimum, start and
 * stop timeouts, stopping idle servers above the minimum, and group equality.
 */
package de.tordalor.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.core.api.Player;
import de.tordalor.core.api.Server;
import de.tordalor.core.api.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ServerManagerTest {

    /**
     * A group without a fixed wrapper that must keep at least one server.
     */
    static final ServerGroup LOBBY = group("Lobby", false, 1);

    static ServerGroup group(String name, boolean isStatic, int minServers) {
        return new ServerGroup(name, ServerType.SERVER, 1024, isStatic, isStatic ? "Wrapper-1" : null, minServers, true, false, "", 20, "java");
    }

    /** A game server as the wrapper runs it: start and stop only move its lifecycle. */
    static class TestServer extends AbstractServer {
        int starts;
        /**
         * The test sets this to fake how long the server has sat in its current lifecycle, so
         * timeouts need no waiting.
         */
        long millisInLifecycle;

        TestServer(ServerManager<TestServer> manager, ServerGroup group) {
            // Name and port are asked of the manager before startServer registers the server, so
            // they depend on the servers already known.
            super(manager.getServerNameForNextServer(group), group, manager.getServerPort(group), UUID.randomUUID());
        }

        @Override
        public void start() {
            starts++;
            moveTo(ServerLifecycle.STARTING);
        }

        @Override
        public CompletableFuture<AbstractServer> stop() {
            moveTo(ServerLifecycle.STOPPING);
            return CompletableFuture.completedFuture(this);
        }

        @Override
        public long getMillisInLifecycle() {
            return millisInLifecycle;
        }
    }

    static TestServer start(ServerManager<TestServer> manager, ServerGroup group) {
        TestServer server = new TestServer(manager, group);
        manager.startServer(server);
        return server;
    }

    @Test
    void serversAreNamedStartedStoppedAndRestarted() {
        ServerManager<TestServer> manager = new ServerManager<>(false);
        TestServer first = start(manager, LOBBY), second = start(manager, LOBBY), third = start(manager, LOBBY);
        assertEquals(List.of("Lobby-1", "Lobby-2", "Lobby-3"), manager.getServers().stream().map(AbstractServer::getName).toList());
        // Ports count up from 25700 in start order.
        assertEquals(List.of(25700, 25701, 25702), manager.getServers().stream().map(AbstractServer::getPort).toList());

        manager.stopServerAndRemove(second);
        manager.finishStop(second);
        assertEquals(ServerLifecycle.STOPPED, second.getLifecycle());
        // Blocking 25703 changes nothing yet: after Lobby-2 stopped, the lowest free name number
        // is 2 and the lowest free port is 25701.
        manager.blockPort(25703);
        assertEquals("Lobby-2", manager.getServerNameForNextServer(LOBBY));
        assertEquals(25701, manager.getServerPort(LOBBY));
        // With 25701 blocked too, 25702 is still held by Lobby-3 and 25703 is blocked, so the next
        // port is 25704.
        manager.blockPort(25701);
        assertEquals(25704, manager.getServerPort(LOBBY));

        // another server keeps the group at its minimum: no restart
        manager.stopServer(first);
        manager.finishStop(first);
        assertFalse(manager.getServers().contains(first));
        // the last one comes back
        assertTrue(third.moveTo(ServerLifecycle.ONLINE));
        manager.stopServer(third);
        manager.finishStop(third);
        // Third was the group's last server and the group needs one, so it waits for a restart
        // instead of being removed; the tick then starts it a second time.
        assertEquals(ServerLifecycle.WAITING, third.getLifecycle());
        manager.tick();
        assertEquals(2, third.starts);
        // a late confirmation changes nothing
        manager.finishStop(third);
        assertEquals(ServerLifecycle.STARTING, third.getLifecycle());

        ServerGroup staticGroup = group("Build", true, 0);
        // A static group runs a single server, so a second start is refused and the next name is
        // the bare group name without a number.
        assertTrue(manager.startServer(new TestServer(manager, staticGroup)));
        assertFalse(manager.startServer(new TestServer(manager, staticGroup)));
        assertEquals("Build", manager.getServerNameForNextServer(staticGroup));
        // Third is already STARTING, so a move to the state it is in returns false.
        assertFalse(third.moveTo(ServerLifecycle.STARTING));
    }

    @Test
    void startAndStopTimeOutsAreHandledByTheTick() {
        ServerManager<TestServer> manager = new ServerManager<>(false);
        ServerGroup group = group("Game", false, 0);
        TestServer hanging = start(manager, group);
        // Just past the start timeout, the tick stops the hanging server; just past the stop
        // timeout, the next tick forces STOPPED and removes it.
        hanging.millisInLifecycle = ServerManager.START_TIMEOUT_MILLIS + 1;
        manager.tick();
        assertEquals(ServerLifecycle.STOPPING, hanging.getLifecycle());
        hanging.millisInLifecycle = ServerManager.STOP_TIMEOUT_MILLIS + 1;
        manager.tick();
        assertEquals(ServerLifecycle.STOPPED, hanging.getLifecycle());
        assertTrue(manager.getServers().isEmpty());
    }

    @Test
    void emptyServersAboveTheMinimumStopAsIdle() throws Exception {
        ServerManager<TestServer> manager = new ServerManager<>(false);
        // Broken is started between full and empty and gets no players, so it is idle too, but its
        // stop throws.
        TestServer full = start(manager, LOBBY), broken = new TestServer(manager, LOBBY) {
            @Override
            public CompletableFuture<AbstractServer> stop() {
                throw new IllegalStateException("the wrapper is gone");
            }
        };
        manager.startServer(broken);
        TestServer empty = start(manager, LOBBY);
        full.moveTo(ServerLifecycle.ONLINE);
        broken.moveTo(ServerLifecycle.ONLINE);
        empty.moveTo(ServerLifecycle.ONLINE);
        Wrapper wrapper = new Wrapper("Wrapper-1", true, 0, 0, 0, 0);
        Server apiServer = new Server(empty, wrapper);
        UUID uuid = UUID.randomUUID();
        full.addOnlinePlayer(new Player("Steve", UUID.randomUUID(), new Server(full, wrapper), apiServer, 0, new ArrayList<>()));
        empty.addOnlinePlayer(new Player("Alex", uuid, apiServer, apiServer, 0, new ArrayList<>()));
        // the same player again, as a new object
        empty.addOnlinePlayer(new Player("Alex", uuid, apiServer, apiServer, 1, new ArrayList<>()));
        // Removal matches the player by UUID, not by object: a third object with the same uuid
        // empties the server, so the second add left no duplicate.
        empty.removeOnlinePlayer(new Player("Alex", uuid, apiServer, apiServer, 2, new ArrayList<>()));
        assertTrue(empty.getOnlinePlayers().isEmpty());

        // The method is not accessible from the test, so it is looked up by reflection and
        // setAccessible lifts the access check.
        var stopIdleServers = ServerManager.class.getDeclaredMethod("stopIdleServers");
        stopIdleServers.setAccessible(true);
        stopIdleServers.invoke(manager);
        // Full has a player and stays online.
        assertEquals(ServerLifecycle.ONLINE, full.getLifecycle());
        // a stop that fails leaves the next idle server to be stopped
        assertEquals(ServerLifecycle.STOPPING, empty.getLifecycle());
    }

    @Test
    void equalGroupsHashAlike() {
        // Differs from LOBBY in wrapper, minimum, JVM arguments and one number, yet compares and
        // hashes equal, so equals and hashCode ignore those fields.
        ServerGroup other = new ServerGroup("Lobby", ServerType.SERVER, 1024, false, "Wrapper-2", 1, true, false, "-Xmx1G", 50, "java");
        assertEquals(LOBBY, other);
        assertEquals(1, new HashSet<>(List.of(LOBBY, other)).size());
    }
}
