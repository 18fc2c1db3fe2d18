/*
 * Opens content items from an AdditionalContent bundle by type: URL items go to an external
 * viewer, VIDEO items go to VideoPlayerActivity with an asset URL, and AR items start nothing. The
 * application context is kept, so each launch needs a new task.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.content.Context
import android.content.Intent
import android.net.Uri

class AdditionalContentLauncher(context: Context) {
    private val context: Context = context.applicationContext

    /**
     * Does nothing when no item is available, such as a bundle with only AR items.
     */
    fun launchFirstAvailableItem(content: AdditionalContent) {
        val item = content.items.find { it.isAvailable }
        if (item != null) {
            launch(item)
        }
    }

    fun launch(item: AdditionalContentItem) {
        when (item.type) {
            AdditionalContentItem.ContentItemType.AR -> {
                print("AR not supported")
            }
            AdditionalContentItem.ContentItemType.URL -> {
                launchURL(item)
            }
            AdditionalContentItem.ContentItemType.VIDEO -> {
                launchVideo(item)
            }
        }

    }

    fun launchURL(item: AdditionalContentItem) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.resource))
        // Started from the application context, so a new task is required
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun launchVideo(item: AdditionalContentItem) {
        val url = "file:///android_asset/${item.resource}"
        val intent = Intent(context, VideoPlayerActivity::class.java)
        intent.putExtra("URL", url)
        // Started from the application context, so a new task is required
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
