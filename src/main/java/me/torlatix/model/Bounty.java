/*
 * Immutable bounty state with a countdown that can be frozen: while paused, the time left lives in
 * remainingPausedMillis, and otherwise it is derived from deadlineEpochMillis.
 */
package me.torlatix.model;

import java.util.UUID;

public record Bounty(
        UUID targetId,
        String targetName,
        UUID creatorId,
        String creatorName,
        long durationMillis,
        long deadlineEpochMillis,
        long remainingPausedMillis,
        boolean paused
) {
    /**
     * Never goes below zero: deadline 10000 at now 4000 gives 6000, and at now 12000 gives 0.
     */
    public long remainingMillis(long nowEpochMillis) {
        if (paused) {
            return Math.max(0L, remainingPausedMillis);
        }
        return Math.max(0L, deadlineEpochMillis - nowEpochMillis);
    }

    public Bounty pause(long remainingMillis) {
        return new Bounty(targetId, targetName, creatorId, creatorName, durationMillis, deadlineEpochMillis, remainingMillis, true);
    }

    /**
     * Moves the deadline forward by the length of the pause: with 6000 left and a resume at 20000,
     * the new deadline is 26000.
     */
    public Bounty resume(long nowEpochMillis) {
        return new Bounty(targetId, targetName, creatorId, creatorName, durationMillis, nowEpochMillis + remainingPausedMillis, 0L, false);
    }
}
