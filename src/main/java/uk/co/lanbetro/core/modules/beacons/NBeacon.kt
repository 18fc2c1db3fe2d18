package uk.co.lanbetro.core.modules.beacons

/** A beacon in the registry: beaconId is the place's beacon id ("major minor"). */
data class NBeacon(val beaconId: String, val uuid: String, val major: Int, val minor: Int) {
    fun matches(advert: IBeaconAdvert) = uuid.equals(advert.uuid, true) && major == advert.major && minor == advert.minor
}
