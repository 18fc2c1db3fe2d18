/*
 * Tracks which trail is active and which of its linked places have been checked in, all in one
 * private preferences file under "active_trail" and "places_" plus the trail id. Trail bundles are
 * loaded fresh through LanbeTroBundleManager on each query, so the set of linked places always
 * comes from the current bundle. A check-in (storeTrailCheckin, or handleAutoCheckIn for location
 * entries) adds the place to the trail's stored set and sends a local TRAIL_UPDATED_BROADCAST.
 * Completion is checked on every check-in, and startTrail clears a completed trail's set so it can
 * be walked again.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.notifications.NotificationHelper

/**
 * The active trail and, per trail, the places checked in on it (the places linked to its
 * waypoints), kept in shared preferences.
 */
class TrailCompletionManager(context: Context) {
    /**
     * Keeps the application context when there is one, so the manager does not hold on to the
     * activity that created it.
     */
    private val context: Context = context.applicationContext ?: context
    private val prefs = context.getSharedPreferences("TrailCompletionManager", Context.MODE_PRIVATE)

    /**
     * Null when no trail has been started, or after stopTrail.
     */
    fun activeTrail(): String? = prefs.getString(ACTIVE_TRAIL, null)

    /** Makes the trail active; a trail completed before starts again from no check-ins. */
    fun startTrail(trailId: String) {
        val editor = prefs.edit().putString(ACTIVE_TRAIL, trailId)
        // For example, with linked places {a, b}: stored {a, b} clears the set and the trail
        // restarts, while stored {a} is kept and the trail resumes where it was.
        if (allPlacesCheckedIn(trailId)) {
            editor.remove(PLACES + trailId)
        }
        // The active trail and the reset are written in one apply.
        editor.apply()
    }

    fun stopTrail() {
        // Only the active marker goes; the trail's check-ins stay stored.
        prefs.edit().remove(ACTIVE_TRAIL).apply()
    }

    /**
     * True while the trail is active with every linked place checked in, i.e. until the
     * completion has been shown and stopTrail called.
     */
    fun isTrailCompleted(trailId: String): Boolean = trailId == activeTrail() && allPlacesCheckedIn(trailId)

    fun isWaypointCompleted(index: Int, trailId: String): Boolean {
        // False when the bundle is missing or the waypoint has no linked place.
        val placeId = trail(trailId)?.getPlaceIdForWaypoint(index) ?: return false
        return isPlaceCompletedForTrail(placeId, trailId)
    }

    fun isWaypointConnectedToPlace(index: Int, trailId: String): Boolean =
        trail(trailId)?.getPlaceIdForWaypoint(index) != null

    fun isPlaceCompletedForTrail(placeId: String, trailId: String): Boolean = checkedIn(trailId).contains(placeId)

    fun placeIDLinkedToActiveTrail(placeId: String): Boolean {
        val trailId = activeTrail() ?: return false
        return trail(trailId)?.placeIdsWithLinkedWaypoints?.contains(placeId) ?: false
    }

    /**
     * Does not require the trail to be active; handleAutoCheckIn adds that check itself.
     */
    fun storeTrailCheckin(placeId: String, trailId: String): StoreTrailCheckinStatus {
        val trail = trail(trailId)
        if (trail == null || !trail.placeIdsWithLinkedWaypoints.contains(placeId)) {
            return StoreTrailCheckinStatus.NOT_ON_TRAIL
        }

        // A copy, because the set returned by SharedPreferences must not be modified in place.
        val places = checkedIn(trailId)
        // A place already in the set writes nothing and sends no broadcast.
        if (!places.add(placeId)) {
            return StoreTrailCheckinStatus.ALREADY_CHECKED_IN
        }
        prefs.edit().putStringSet(PLACES + trailId, places).apply()
        // Local broadcast, so only receivers in this app's process see the update.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(TRAIL_UPDATED_BROADCAST))

        // For example, with three linked places and two already stored, adding the third returns
        // TRAIL_COMPLETE.
        return if (allPlacesCheckedIn(trailId)) StoreTrailCheckinStatus.TRAIL_COMPLETE else StoreTrailCheckinStatus.CHECKED_IN
    }

    /** Checks in a place the location service entered, when it belongs to the active trail. */
    fun handleAutoCheckIn(place: PageBundle) {
        val trailId = activeTrail() ?: return
        val trail = trail(trailId) ?: return
        val status = storeTrailCheckin(place.bundleId, trailId)
        // NOT_ON_TRAIL and ALREADY_CHECKED_IN stop here, so a repeated entry raises no second
        // notification.
        if (status != StoreTrailCheckinStatus.CHECKED_IN && status != StoreTrailCheckinStatus.TRAIL_COMPLETE) {
            return
        }

        CheckInManager(context).checkInToday(place)

        val completed = status == StoreTrailCheckinStatus.TRAIL_COMPLETE
        val message = if (completed) {
            // Empty text when the string is not localised.
            Localiser.stringForIdentifier("TrailCompletedTrail") ?: ""
        } else {
            // Without a localised format, "%s" leaves the place title alone as the message.
            String.format(Localiser.stringForIdentifier("WaypointCheckInBody") ?: "%s", place.title)
        }
        NotificationHelper.showTrailCheckInNotification(context, trail, message, completed, R.drawable.ic_place_notification)
    }

    private fun trail(trailId: String): TrailBundle? =
        LanbeTroBundleManager.getBundle(context, trailId, TrailBundle.CONTAINER, null, TrailBundle::class.java)

    /**
     * Empty when nothing is stored for the trail.
     */
    private fun checkedIn(trailId: String): MutableSet<String> = HashSet(prefs.getStringSet(PLACES + trailId, emptySet()))

    private fun allPlacesCheckedIn(trailId: String): Boolean {
        val placeIds = trail(trailId)?.placeIdsWithLinkedWaypoints ?: return false
        // A trail with no linked places never counts as complete, so startTrail never clears its
        // set.
        return placeIds.isNotEmpty() && checkedIn(trailId).containsAll(placeIds.toList())
    }

    companion object {
        /**
         * Action of the local broadcast sent after each new check-in.
         */
        val TRAIL_UPDATED_BROADCAST = "uk.co.lanbetro.core.TRAIL_UPDATED"
        private const val ACTIVE_TRAIL = "active_trail"
        private const val PLACES = "places_"
    }
}
