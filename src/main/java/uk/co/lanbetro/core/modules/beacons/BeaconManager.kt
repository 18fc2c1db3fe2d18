package uk.co.lanbetro.core.modules.beacons

import android.content.Context

/** The UI's view of the beacons: the registered ones as a configuration, and a finder for screens. */
object BeaconManager {
    private var context: Context? = null
    private var finder: IBeaconScanner? = null

    var configuration = BeaconConfiguration(emptyList())
        private set

    fun setup(context: Context) {
        this.context = context.applicationContext
    }

    /** Reloads the configuration from the registry; a running finder keeps scanning. */
    fun updateAndStart() {
        val ctx = context ?: return
        configuration = BeaconConfiguration(NBeaconManager(ctx).registeredBeacons.map { Beacon(it.beaconId, it.uuid, it.major, it.minor) })
    }

    /** Scans until stopFinding(), calling listener (main thread) for each sighting of a listed beacon. */
    fun findBeacons(context: Context, beacons: List<Beacon>, listener: (Beacon) -> Unit) {
        stopFinding()
        finder = IBeaconScanner(context.applicationContext) { advert ->
            beacons.firstOrNull { it.matches(advert) }?.let(listener)
        }.also { it.start(null) }
    }

    fun stopFinding() {
        finder?.stop()
        finder = null
    }
}
