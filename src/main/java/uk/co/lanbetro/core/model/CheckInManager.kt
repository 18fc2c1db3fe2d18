/*
 * Stores per-place visit times, last check-in times and check-in counts in a private preferences
 * file, keyed by bundle id. checkInToday raises a place's count at most once per calendar day. A
 * place's first check-in looks up the badges bundle and posts badge, group-complete and
 * all-groups-complete notifications.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Calendar
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.app.BaseApplication
import uk.co.lanbetro.core.modules.notifications.NotificationHelper

/**
 * Check-ins (at most one a day per place) and visits (when the location service last matched a
 * place), kept in shared preferences by place bundle id.
 */
class CheckInManager(context: Context) {
    private val context: Context = context.applicationContext ?: context
    private val prefs = context.getSharedPreferences("CheckInManager", Context.MODE_PRIVATE)

    fun numberOfCheckIns(place: PageBundle): Int = prefs.getInt("checkins_" + place.bundleId, 0)

    fun visitedToday(place: PageBundle): Boolean = isToday(lastVisit(place))

    /** Milliseconds since the last visit. */
    fun timeSinceLastVisit(place: PageBundle): Long = System.currentTimeMillis() - lastVisit(place)

    fun trackUserVisitedPlace(place: PageBundle) {
        prefs.edit().putLong("visited_" + place.bundleId, System.currentTimeMillis()).apply()
    }

    /** Counts a check-in unless there was one today; the first one may award badges. */
    fun checkInToday(place: PageBundle) {
        // checkedin_ holds the time of the last check-in, apart from the count, so a second
        // check-in on the same calendar day changes nothing.
        if (isToday(prefs.getLong("checkedin_" + place.bundleId, 0))) {
            return
        }

        val count = numberOfCheckIns(place) + 1
        prefs.edit()
            .putInt("checkins_" + place.bundleId, count)
            .putLong("checkedin_" + place.bundleId, System.currentTimeMillis())
            .apply()

        // Only the first check-in ever at a place can award badges; later days raise the count but
        // award nothing.
        if (count == 1) {
            awardBadges(place)
        }
    }

    /** True when the last known location is within the place's trigger radius, or it was visited today. */
    fun determineIfCanCheckIn(place: PageBundle, callback: (Boolean) -> Unit) {
        val distance = place.getDistance(BaseApplication.getLastLoc())
        // getDistance returns -1 without a last location, so the radius test fails and only a
        // visit today allows the check-in.
        val canCheckIn = visitedToday(place) || (distance >= 0 && distance < place.triggerRadius)
        // The result is posted to the main looper, so the callback runs later on the main thread
        // even when this is called from it.
        Handler(Looper.getMainLooper()).post { callback(canCheckIn) }
    }

    private fun isToday(time: Long): Boolean {
        if (time == 0L) {
            return false
        }
        val then = Calendar.getInstance().apply { timeInMillis = time }
        val now = Calendar.getInstance()
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    }

    private fun lastVisit(place: PageBundle): Long = prefs.getLong("visited_" + place.bundleId, 0)

    private fun awardBadges(place: PageBundle) {
        if (place.badgeGroups.isEmpty()) {
            return
        }
        val badges = LanbeTroBundleManager.getSingletonBundle(context, BadgesBundle.CONTAINER, BadgesBundle::class.java) ?: return
        val groups = badges.badgeGroups

        var groupCompleted = false
        for (group in groups.filter { place.badgeGroups.contains(it.id) }) {
            NotificationHelper.showBadgeAwardedNotification(context, place, group)
            if (isComplete(group)) {
                NotificationHelper.showBadgeGroupAwardedNotification(context, place, group)
                groupCompleted = true
            }
        }

        // groupCompleted is set only when one of this place's groups became complete with this
        // check-in, so the all-groups notice does not repeat on later check-ins.
        if (groupCompleted && groups.all { isComplete(it) }) {
            NotificationHelper.showAllBadgeGroupsAwardedNotification(context)
        }
    }

    private fun isComplete(group: BadgeGroup): Boolean = group.places.all { numberOfCheckIns(it) > 0 }
}
