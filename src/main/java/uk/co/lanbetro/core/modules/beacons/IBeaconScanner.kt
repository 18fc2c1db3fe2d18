package uk.co.lanbetro.core.modules.beacons

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import trikita.log.Log

/** One iBeacon advert: proximity UUID (lower case), major, minor, calibrated tx power and RSSI. */
class IBeaconAdvert(val uuid: String, val major: Int, val minor: Int, val txPower: Int, val rssi: Int)

/**
 * Scans with BluetoothLeScanner for iBeacon adverts (Apple manufacturer data 0x02 0x15 ...),
 * optionally only those of one proximity UUID, and reports each one on the main thread.
 */
class IBeaconScanner(context: Context, private val onAdvert: (IBeaconAdvert) -> Unit) {
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    private var scanning = false

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            parse(result.scanRecord?.getManufacturerSpecificData(APPLE), result.rssi)?.let(onAdvert)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { onScanResult(0, it) }
        }
    }

    /** Starts (or restarts) scanning; false when there is no adapter or scanner (e.g. Bluetooth off). */
    fun start(uuid: String?): Boolean {
        stop()
        val scanner = adapter?.bluetoothLeScanner ?: return false
        val prefix = byteArrayOf(0x02, 0x15) + (uuid?.let { hexBytes(it) } ?: ByteArray(0))
        val filter = ScanFilter.Builder().setManufacturerData(APPLE, prefix, ByteArray(prefix.size) { 0xff.toByte() }).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            scanner.startScan(listOf(filter), settings, callback)
            scanning = true
        } catch (e: SecurityException) {
            // Missing Bluetooth scan permission (Android 12+): no scanning rather than a crash.
            Log.w("Beacon scan not permitted: ${e.message}")
        }
        return scanning
    }

    fun stop() {
        if (!scanning) return
        scanning = false
        try {
            adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (e: SecurityException) {
            Log.w("Beacon scan stop not permitted: ${e.message}")
        }
    }

    companion object {
        private const val APPLE = 0x004C

        /** Parses manufacturer data (after the company id): 02 15, UUID(16), major(2), minor(2), tx(1). */
        fun parse(data: ByteArray?, rssi: Int): IBeaconAdvert? {
            if (data == null || data.size < 23 || data[0] != 0x02.toByte() || data[1] != 0x15.toByte()) return null
            val hex = data.copyOfRange(2, 18).joinToString("") { "%02x".format(it) }
            val uuid = "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
            fun u16(i: Int) = ((data[i].toInt() and 0xff) shl 8) or (data[i + 1].toInt() and 0xff)
            return IBeaconAdvert(uuid, u16(18), u16(20), data[22].toInt(), rssi)
        }

        private fun hexBytes(uuid: String): ByteArray {
            val hex = uuid.replace("-", "")
            return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
    }
}
