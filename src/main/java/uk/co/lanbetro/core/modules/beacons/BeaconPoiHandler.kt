package uk.co.lanbetro.core.modules.beacons

import android.content.Context

/** Turns the first sighting of each registered beacon (until clearExecutions) into beaconTriggered. */
class BeaconPoiHandler(@Suppress("UNUSED_PARAMETER") context: Context, beaconManager: NBeaconManager, listener: BeaconPoiListener) {
    interface BeaconPoiListener {
        fun beaconTriggered(beaconId: String)
    }

    init {
        beaconManager.addSightingListener { beacon ->
            if (beaconManager.markExecuted(beacon.beaconId)) {
                listener.beaconTriggered(beacon.beaconId)
            }
        }
    }
}
