/*
 * Results that a trail check-in reports to its caller.
 */
package uk.co.lanbetro.core.model

/** Outcome of TrailCompletionManager.storeTrailCheckin. */
enum class StoreTrailCheckinStatus {
    CHECKED_IN,
    TRAIL_COMPLETE,
    ALREADY_CHECKED_IN,
    NOT_ON_TRAIL
}
