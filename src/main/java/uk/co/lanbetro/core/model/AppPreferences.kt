package uk.co.lanbetro.core.model

import android.content.Context
import java.util.Date

/** App-wide flags kept in shared preferences. */
class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    /** Server date of the installed content; Date(0) until the first update. */
    var lastUpdatedOnServer: Date
        get() = Date(prefs.getLong("lastUpdatedOnServer", 0))
        set(value) = prefs.edit().putLong("lastUpdatedOnServer", value.time).apply()

    var isMapKeyShown: Boolean
        get() = prefs.getBoolean("mapKeyShown", false)
        set(value) = prefs.edit().putBoolean("mapKeyShown", value).apply()

    var isLocationDeniedAlertShown: Boolean
        get() = prefs.getBoolean("locationDeniedAlertShown", false)
        set(value) = prefs.edit().putBoolean("locationDeniedAlertShown", value).apply()
}
