package uk.co.lanbetro.core.modules.beacons

/** A registered beacon as the UI sees it; internalID is the place's beacon id, e.g. "24317 01". */
data class Beacon(val internalID: String, val uuid: String, val major: Int, val minor: Int) {
    fun matches(advert: IBeaconAdvert) = uuid.equals(advert.uuid, true) && major == advert.major && minor == advert.minor
}
