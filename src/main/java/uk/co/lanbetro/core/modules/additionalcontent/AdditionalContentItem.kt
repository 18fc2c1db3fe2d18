/*
 * Holds one configured content item and maps its type to an icon resource name and to whether the
 * item can be offered.
 */
package uk.co.lanbetro.core.modules.additionalcontent

class AdditionalContentItem (val type: ContentItemType,
                             val icon: String,
                             val title: String,
                             val subtitle: String,
                             val resource: String,
                             val resourceTitle: String,
                             val ctaTitle: String,
                             val ctaSubtitle: String) {

    enum class ContentItemType {
        AR,
        URL,
        VIDEO
    }

    /**
     * Only AR items are unavailable, so URL and VIDEO entries pass every availability filter.
     */
    val isAvailable: Boolean
        get() = type != ContentItemType.AR


    fun iconName() : String {
        return when (type) {
            ContentItemType.AR -> "additional_ar"
            ContentItemType.URL -> "additional_web"
            ContentItemType.VIDEO -> "additional_video"
        }
    }

}
