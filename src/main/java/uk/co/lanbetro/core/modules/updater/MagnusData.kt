/*
 * Classes mirroring the content server's nested JSON. MagnusData is the root, holding sections,
 * pages, FAQ groups and icons; sections nest locations and markers, locations nest resources, and
 * pages nest content blocks that may carry images. Properties marked with KlaxonDate are the
 * date-time strings read into Date values.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

// The content server's JSON, bound by Klaxon (keys = parameter names). Optional keys default to null.

class MagnusData(
    val sections: List<MagnusSection>,
    val pages: List<MagnusPage>,
    val faqs: List<MagnusFaqs>,
    val icons: List<MagnusIcon>
)

class MagnusSection(
    val id: String,
    @KlaxonDate val modified: Date,
    val title: String,
    val intro: String,
    val content: String,
    val data: Map<String, String>,
    val route: String,
    val banner: String,
    val locations: List<MagnusLocation>? = null,
    val markers: List<MagnusMarker>? = null
)

/**
 * beaconID and beaconOrder are optional; beaconOrder arrives as a string, not a number.
 */
class MagnusLocation(
    val id: String,
    @KlaxonDate val modified: Date,
    val title: String,
    val summary: String,
    val lat: Double,
    val lng: Double,
    val resources: List<MagnusResource>,
    val beaconID: String? = null,
    val beaconOrder: String? = null
)

class MagnusMarker(
    val title: String,
    val summary: String,
    val lat: Double,
    val lng: Double,
    val iconType: String? = null
)

/**
 * Unlike sections, locations and icons, a page may have no modified date.
 */
class MagnusPage(
    val id: String,
    val title: String,
    val content: List<MagnusPageContent>,
    @KlaxonDate val modified: Date? = null
)

/**
 * Nothing here ties type to the other fields; text, rows and images may each be null, so readers
 * must check them.
 */
class MagnusPageContent(
    val type: String,
    val text: String? = null,
    val rows: List<List<String>>? = null,
    val images: List<MagnusPageImage>? = null
)

class MagnusPageImage(
    val url: String,
    val caption: String? = null
)

class MagnusIcon(
    val id: String,
    val icon: String,
    @KlaxonDate val modified: Date
)

class MagnusFaqs(
    val subject: String,
    val faqs: List<MagnusFaq>
)

class MagnusFaq(
    val q: String,
    val a: String
)
