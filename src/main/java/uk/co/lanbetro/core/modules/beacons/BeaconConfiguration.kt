/*
 * The list of beacons BeaconManager exposes to screens as its configuration.
 */
package uk.co.lanbetro.core.modules.beacons

class BeaconConfiguration(val beacons: List<Beacon>)
