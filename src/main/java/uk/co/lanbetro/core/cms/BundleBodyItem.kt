/*
 * Builds one BundleBodyItem from a JSON body item, choosing its fields by the item's "type".
 * fromJson reads "data" and "type", maps the type string to a BodyItemType, and then branches.
 * Image and audio items get a DownloadableAsset from the translated data URL, plus an optional
 * caption. YouTube items keep only a video id, collapse items keep their raw data plus two
 * translated headers in info, and html or unrecognised items keep the raw data. Placeholder
 * translation goes through Localiser.translate.
 */
package uk.co.lanbetro.core.cms

import uk.co.lanbetro.core.localisation.Localiser
import org.json.JSONObject

class BundleBodyItem(val type: BodyItemType, val data: String,
                     val asset: DownloadableAsset?,
                     val caption: String?,
                     val info: MutableMap<String, String>  = mutableMapOf()) {

    /* Factory method to build from JSON data */
    companion object {
        /**
         * org.json getString throws JSONException when "data" or "type" is missing. The translated
         * urlString is used only by the image and audio branches; the others keep the untranslated
         * itemData.
         */
        fun fromJson(itemBodyData: JSONObject): BundleBodyItem {
            val itemData = itemBodyData.getString("data")
            val urlString = Localiser.translate(itemData)

            val typeString = itemBodyData.getString("type")
            val type = typeFromString(typeString)

            return when (type) {
                BodyItemType.IMAGE -> {
                    BundleBodyItem(type, "",
                                    DownloadableAsset( filenameFromUrlString(urlString), urlString, DownloadableAsset.ContentType.Image),
                                    captionFromJSON(itemBodyData))
                }
                BodyItemType.AUDIO -> {
                    BundleBodyItem(type, "",
                                    DownloadableAsset( filenameFromUrlString(urlString), urlString, DownloadableAsset.ContentType.Audio),
                                    captionFromJSON(itemBodyData))
                }
                BodyItemType.YOUTUBE -> {
                    val videoID = itemData.substringAfterLast("=")
                    BundleBodyItem(type, videoID, null, null)
                }
                BodyItemType.COLLAPSE -> {
                    val bodyItem = BundleBodyItem(type, itemData, null, null)
                    // Both header keys are read with getString, so a collapse item missing either
                    // one throws instead of being built.
                    bodyItem.info["revealHeader"] = Localiser.translate(itemBodyData.getString("revealHeader"))
                    bodyItem.info["hideHeader"] = Localiser.translate(itemBodyData.getString("hideHeader"))
                    bodyItem
                }
                BodyItemType.HTML -> {
                    BundleBodyItem(type, itemData, null, null)
                }
                else -> {
                    BundleBodyItem(type, itemData, null, null)
                }
            }
        }

        /**
         * Matching is exact and case-sensitive, so "Image" or any unknown string becomes
         * UNSUPPORTED rather than failing.
         */
        private fun typeFromString(typeString: String): BodyItemType {
            return when (typeString) {
                "image" -> BodyItemType.IMAGE
                "audio" -> BodyItemType.AUDIO
                "html" -> BodyItemType.HTML
                "youtube" -> BodyItemType.YOUTUBE
                "collapse" -> BodyItemType.COLLAPSE
                else -> BodyItemType.UNSUPPORTED
            }
        }

        /**
         * When "properties" is absent or null, the top-level "caption" is used; otherwise only
         * properties.title is read and "caption" is ignored.
         */
        private fun captionFromJSON(itemBodyData: JSONObject): String? {
            val caption = when (itemBodyData.isNull("properties")) {
                true -> when (itemBodyData.isNull("caption")) {
                    true -> null
                    else -> itemBodyData.getString("caption")
                }
                else -> when(itemBodyData.getJSONObject("properties").isNull("title")) {
                    true -> null
                    else -> itemBodyData.getJSONObject("properties").getString("title")
                }
            }
            // An exact empty string becomes null; any other caption is trimmed and then has its
            // {$KEY$} placeholders translated.
            return if (caption == "") null else caption?.let {  Localiser.translate(caption.trim()) }
        }

        private fun filenameFromUrlString(urlString: String): String {
            return urlString.replace(":","___").replace("/","_")
        }
    }
}
