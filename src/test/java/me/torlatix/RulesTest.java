/*
 * Unit checks of the pure rules: parsing durations, formatting milliseconds, and a Bounty's time
 * left while running and while paused.
 */
package me.torlatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import me.torlatix.model.Bounty;
import me.torlatix.util.TimeUtil;

import org.junit.jupiter.api.Test;

class RulesTest {
    @Test
    void parseDurationTakesOnlyAdjoiningParts() {
        // 1d + 2h + 30m + 10s is 86,400 + 7,200 + 1,800 + 10 = 95,410 s, with units in either case
        // and outer spaces ignored.
        assertEquals(Optional.of(Duration.ofSeconds(95_410)), TimeUtil.parseDuration(" 1D2h30M10s "));
        for (String invalid : new String[] {null, " ", "90", "1h x30m", "1h30mx"}) {
            assertTrue(TimeUtil.parseDuration(invalid).isEmpty(), invalid);
        }
    }

    @Test
    void formatMillisShowsOnlyTheUnitsThatAreThere() {
        assertEquals("1m 30s", TimeUtil.formatMillis(90_500L));
        assertEquals("1d 1s", TimeUtil.formatMillis(86_401_000L));
        assertEquals("0s", TimeUtil.formatMillis(-5L));
    }

    @Test
    void pausedTimeDoesNotCountDown() {
        Bounty running = new Bounty(UUID.randomUUID(), "Alice", null, "CONSOLE", 300_000L, 1_300_000L, 0L, false);
        // Deadline 1,300,000 minus now 1,210,000 leaves 90,000, and past the deadline the result
        // floors at 0.
        assertEquals(90_000L, running.remainingMillis(1_210_000L));
        assertEquals(0L, running.remainingMillis(2_000_000L));
        Bounty paused = running.pause(90_000L);
        assertEquals(90_000L, paused.remainingMillis(9_000_000L));
        // Resuming at 5,000,000 gives back the running form with the deadline moved to 5,000,000 +
        // 90,000 = 5,090,000.
        assertEquals(new Bounty(running.targetId(), "Alice", null, "CONSOLE", 300_000L, 5_090_000L, 0L, false), paused.resume(5_000_000L));
    }
}
