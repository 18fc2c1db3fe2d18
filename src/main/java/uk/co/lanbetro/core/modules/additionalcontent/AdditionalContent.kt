/*
 * Loads one bundle of additional content from the theme configuration and answers which of its
 * items can be shown. The constructor runs setup, which fills the fields from keys under the
 * bundle id; if that key is missing, every field keeps its default. The primary CTA methods read
 * the first available item, so the order in the configuration decides which item is primary.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import org.json.JSONObject
import uk.co.lanbetro.core.theme.Theme

class AdditionalContent(private val bundleId: String) {
    var onlyOnLocation: Boolean = false
    var items: List<AdditionalContentItem> = ArrayList()
    var arNotAvailableTitle: String = "Augmented Reality"
    var arNotAvailableSubtitle: String = "Sorry not available on your device"
    var title: String = "Choose how to view 3D model"

    fun areAnyItemsAvailable(): Boolean {
        return items.any { it.isAvailable }
    }

    fun availableItemsCount(): Int {
        return items.count { it.isAvailable }
    }

    fun primaryCTATitle(): String? {
        return items.find { it.isAvailable }?.ctaTitle
    }

    fun primaryCTASubtitle(): String? {
        return items.find { it.isAvailable }?.ctaSubtitle
    }

    fun primaryCTAIconName(): String {
        // With no available item, for example a list holding only AR items, the web icon name is
        // the fallback.
        return items.find { it.isAvailable }?.iconName() ?: "additional_web"
    }

    init {
        setup()
    }

    fun setup () {
        val theme = Theme.getInstance()
        val keyPath = "modules.additional_content.bundles.$bundleId"
        if (!theme.has(keyPath)) {
            return
        }
        onlyOnLocation = theme.getBoolean("$keyPath.on_location")
        title = theme.getString("$keyPath.title")

        // Each type string is upper-cased to match the enum, so "video" becomes VIDEO; an unknown
        // type or a missing key throws. Calling setup again appends the same items a second time.
        for (itemDict in theme.getList("$keyPath.items", JSONObject::class.java) as List<JSONObject>) {
            val item = AdditionalContentItem(
                AdditionalContentItem.ContentItemType.valueOf(itemDict.getString("type").toUpperCase()),
                itemDict.getString("icon"),
                itemDict.getString("title"),
                itemDict.getString("subtitle"),
                itemDict.getString("resource"),
                itemDict.getString("resource_title"),
                itemDict.getString("cta_title"),
                itemDict.getString("cta_subtitle")
            )
            (items as MutableList).add(item)
        }

        arNotAvailableTitle = theme.getString("modules.additional_content.ar_not_available_title")
        arNotAvailableSubtitle = theme.getString("modules.additional_content.ar_not_available_subtitle")
    }
}
