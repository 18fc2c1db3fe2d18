/*
 * Keeps one shared media page bundle and turns its images into density-scaled map marker icons,
 * caching them by name. setup must run first: it loads the stored bundle or, when dummyOnly is set
 * or none is found, writes an empty one and uses that. Until then, bitmapDescriptorWithName
 * returns null unless a cached descriptor exists.
 */
package uk.co.lanbetro.core.modules.updater

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.DisplayMetrics
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import java.io.File
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.storage.StorageManager

// Stores bitmap descriptors for the bundle
object MediaLibrary {

    var mediaBundle: PageBundle? = null
    private val bundleId = "pagemedia__"
    private val cache = mutableMapOf<String, BitmapDescriptor>()

    fun setup(context: Context, dummyOnly: Boolean) {
        val bundle = if (dummyOnly) {
            null
        } else {
            LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "page", PageBundle::class.java)
        }
        if (bundle != null) {
            mediaBundle = bundle
        } else {
            // Throws if no storage directory is available, since the empty bundle has to be
            // written somewhere.
            val path = StorageManager.getDir(context)!!.absolutePath
            // Create and write an empty media bundle
            val fileManager = BundleFileManager(context, path)
            val writer = PageBundleWriter(fileManager)
            val pageBundle = PageBundle(context, bundleId, 0, 0, false).apply {
                this.type = 0
                this.title = "Media Library"
            }
            writer.writeBundle(pageBundle, emptyList(), emptyList())
            // The in-memory bundle just written is kept, so image lookups resolve against it and
            // simply find no files.
            mediaBundle = pageBundle
        }
    }

    fun bitmapDescriptorWithName(activity: Activity, name: String, allowCache: Boolean): BitmapDescriptor? {
        // With allowCache false the cache is only skipped on read; the fresh result still
        // overwrites the entry below.
        if (allowCache) cache[name]?.let { return it }
        val bundle = mediaBundle ?: return null
        val path = bundle.getImagePath(name).absolutePath
        // Extensions are tried in this order, so if both name.png and name.jpg exist the PNG is
        // used.
        val files = listOf("png", "jpg", "gif").mapNotNull {
            File("$path.$it").takeIf { it.exists() }
        }
        val file = files.firstOrNull() ?: return null
        // A file that does not decode as an image counts as missing.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val width = bitmap.width
        val height = bitmap.height

        // Scale the bitmap by the display's density
        val resizedBitmap = Bitmap.createBitmap(
            bitmap, 0, 0, width, height, Matrix().apply {
                // At density 2.0 a 48x48 image becomes 96x96, whatever the user's font scale.
                val density = metrics.density
                postScale(density, density)
            }, true
        )

        // Only successful results are cached; a missing or undecodable image returns null earlier,
        // so a later call tries the disk again.
        val result = BitmapDescriptorFactory.fromBitmap(resizedBitmap)
        cache[name] = result
        return result
    }
}
