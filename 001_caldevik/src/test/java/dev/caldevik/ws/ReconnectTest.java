package dev.caldevik.ws;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class ReconnectTest {

    @Test
    void delaysDoubleUpToAMinuteOneAttemptAtATimeAndResetStartsOver() {
        Reconnect reconnect = new Reconnect();
        long[] expected = {1, 2, 4, 8, 16, 32, 60, 60};
        for (long seconds : expected) {
            assertEquals(Optional.of(seconds), reconnect.scheduleNext());
            assertEquals(Optional.empty(), reconnect.scheduleNext());
            reconnect.clearPending();
        }
        reconnect.reset();
        assertEquals(Optional.of(1L), reconnect.scheduleNext());
    }
}
