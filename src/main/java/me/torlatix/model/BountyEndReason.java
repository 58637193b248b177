/*
 * Lists the four ways a bounty can end.
 */
package me.torlatix.model;

public enum BountyEndReason {
    CLAIMED,
    EXPIRED,
    REMOVED,
    LOGOUT
}
