package uk.co.lanbetro.core.model

/** A trail waypoint as the content server defines it, optionally linked to a place bundle. */
class DefinedWaypoint(val title: String?, val description: String?, val latitude: Double, val longitude: Double) {
    var placeBundleId: String? = null
}
