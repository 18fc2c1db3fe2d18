package uk.co.lanbetro.core.model

import android.content.Context
import org.json.JSONObject

/** A content theme: metadata "title" and type "contenttheme". Pages list theme ids in "tour". */
class ContentThemeBundle(context: Context, bundleId: String) : LanbeTroBundle(context, bundleId) {
    val title: String = (readMetadataJson() ?: JSONObject()).optString("title")

    override fun getContainer(): String = CONTAINER

    companion object {
        val CONTAINER = "ContentThemes"
        val TYPE = "contenttheme"
    }
}
