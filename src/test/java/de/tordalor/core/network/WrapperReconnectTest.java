/*
 * Tests WrapperReconnect with three instances that share counters. The first fails its connect
 * attempt once and then connects. The second has a give-up time of 1 ms and gives up. The third is
 * stopped right after losing the connection.
 */
package de.tordalor.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class WrapperReconnectTest {

    @Test
    void retriesUntilConnectedGivesUpOnceAndStopCancels() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        // attempts counts the first instance's connect tries, gaveUp counts give-up calls from all
        // three, and cancelledAttempts counts connect tries of the stopped instance.
        AtomicInteger attempts = new AtomicInteger(), gaveUp = new AtomicInteger(), cancelledAttempts = new AtomicInteger();

        // fails once, then connects
        WrapperReconnect[] retrying = new WrapperReconnect[1];
        // The one-element array lets the lambda call back into the instance it is handed to.
        retrying[0] = new WrapperReconnect(() -> {
            if (attempts.incrementAndGet() < 2) retrying[0].lost();
            else retrying[0].connected();
        }, gaveUp::incrementAndGet, log::add);
        retrying[0].lost();
        // A second lost call during reconnecting must add neither a log line nor an attempt: the
        // log holds one lost and one connected message, and attempts ends at two.
        retrying[0].lost();

        // the wrapper never comes back within a give-up time of 1 ms
        WrapperReconnect[] hopeless = new WrapperReconnect[1];
        hopeless[0] = new WrapperReconnect(() -> hopeless[0].lost(), gaveUp::incrementAndGet, message -> { }, 1);
        hopeless[0].lost();

        WrapperReconnect stopped = new WrapperReconnect(cancelledAttempts::incrementAndGet, gaveUp::incrementAndGet, message -> { });
        stopped.lost();
        stopped.stop();

        // The counters below are updated by the reconnect attempts, so the test waits before
        // reading them.
        Thread.sleep(11_000);
        assertEquals(2, attempts.get());
        assertEquals(List.of("Lost the connection to the wrapper; trying to connect again for 120 seconds", "Connected to the wrapper again"), log);
        // Another lost call after giving up must not give up again, so gaveUp stays at one.
        hopeless[0].lost();
        assertEquals(1, gaveUp.get());
        // Because stop ran right after lost, the stopped instance never ran its connect action.
        assertEquals(0, cancelledAttempts.get());
    }
}
