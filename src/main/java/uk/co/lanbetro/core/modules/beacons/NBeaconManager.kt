package uk.co.lanbetro.core.modules.beacons

import android.app.Notification
import android.content.Context
import com.google.gson.Gson
import uk.co.lanbetro.core.theme.Theme

/**
 * The registry of beacons (kept in SharedPreferences, so the updater's and the service's instances
 * share it) and the scan for them. Sightings of registered beacons go to the sighting listeners.
 */
class NBeaconManager(context: Context) {
    private val prefs = context.getSharedPreferences("NBeaconManager", Context.MODE_PRIVATE)
    private var beacons: MutableList<NBeacon> = load()
    private val listeners = mutableListOf<(NBeacon) -> Unit>()
    private val executed = mutableSetOf<String>()
    private val scanner = IBeaconScanner(context) { advert ->
        beacons.firstOrNull { it.matches(advert) }?.let { beacon -> listeners.forEach { it(beacon) } }
    }

    val registeredBeacons: List<NBeacon>
        get() = beacons.toList()

    /** The scan runs inside the caller's foreground service, which already shows this notification. */
    @Suppress("UNUSED_PARAMETER")
    fun setup(notification: Notification, notificationId: Int) {
        startRangingDefaultRegion()
    }

    /** Scans for the first configured UUID (any major/minor) with the registry as now saved. */
    fun startRangingDefaultRegion() {
        beacons = load()
        val key = "modules.beacons.monitor_uuids"
        val uuid = if (Theme.getInstance().has(key)) Theme.getInstance().getList(key, String::class.java).firstOrNull() else null
        scanner.start(uuid)
    }

    fun stop() {
        scanner.stop()
    }

    fun addSightingListener(listener: (NBeacon) -> Unit) {
        listeners.add(listener)
    }

    /** True the first time it is called for a beacon id since the last clearExecutions(). */
    fun markExecuted(beaconId: String): Boolean = executed.add(beaconId)

    fun clearExecutions() {
        executed.clear()
    }

    fun startRegistration() {
        beacons = load()
    }

    fun clearBeacons() {
        beacons.clear()
    }

    fun registerBeacon(beacon: NBeacon) {
        beacons.removeAll { it.beaconId == beacon.beaconId }
        beacons.add(beacon)
    }

    /** save=true stores the batch and refreshes the UI's beacon list; false drops it. */
    fun endRegistration(save: Boolean) {
        if (save) {
            prefs.edit().putString(KEY, Gson().toJson(beacons.toTypedArray())).apply()
            BeaconManager.updateAndStart()
        } else {
            beacons = load()
        }
    }

    private fun load(): MutableList<NBeacon> =
        prefs.getString(KEY, null)?.let { Gson().fromJson(it, Array<NBeacon>::class.java).toMutableList() } ?: mutableListOf()

    companion object {
        private const val KEY = "beacons"
    }
}
