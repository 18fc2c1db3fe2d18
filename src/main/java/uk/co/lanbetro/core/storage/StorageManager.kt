package uk.co.lanbetro.core.storage

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import java.io.File

/** The root folder for downloaded content, and the storage permission. */
object StorageManager {
    const val REQUEST_STORAGE_PERMISSION = 4302

    /** The app's external files folder, or its internal one when there is no external storage. */
    fun getDir(context: Context): File? =
        (context.getExternalFilesDir(null) ?: context.filesDir)?.apply { mkdirs() }

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** True only when a permission request was made; the host activity gets the result. */
    fun requestPermissionIfNeeded(activity: Activity): Boolean {
        if (hasPermission(activity)) return false
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE_PERMISSION)
        return true
    }
}
