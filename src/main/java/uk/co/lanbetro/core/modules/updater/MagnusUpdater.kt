/*
 * Keeps local trail, place, marker, page, FAQ and icon bundles in step with JSON fetched from the
 * theme's download URL, and reports the outcome to an optional listener. useRemoteData first
 * compares the server's last-updated date with the one stored in AppPreferences.
 * downloadLatestJson then fetches the JSON, handleJson deserialises it into MagnusData, and
 * handleMagnusData deletes and rewrites bundles in a fixed order. The PreferencesBundleRegistry
 * keeps a modified-date string per bundle id, which status compares against so unchanged bundles
 * are skipped. Place bundles collected in allPlaces during section handling feed the badge bundle,
 * and beacons are cleared and re-registered with NBeaconManager on each processed download.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.Html
import com.android.volley.VolleyError
import com.beust.klaxon.Converter
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import java.io.File
import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import uk.co.lanbetro.core.cms.BadgeBundleWriter
import uk.co.lanbetro.core.cms.BodyItemType
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.BundleWriter
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.cms.RemoteBundleDownloader
import uk.co.lanbetro.core.cms.TrailBundleWriter
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.beacons.NBeacon
import uk.co.lanbetro.core.modules.beacons.NBeaconManager
import uk.co.lanbetro.core.theme.Theme

class MagnusUpdater(private val context: Context,
                    fileManager: FileManager,
                    val listener: MagnusUpdaterListener?)
{
    /**
     * When true, useRemoteData skips the server date check, always downloads, and stores the
     * current time as the update date.
     */
    var skipUpdateCheck = false

    /**
     * Each run that reaches a result ends in one of these callbacks; with a null listener nothing
     * is reported.
     */
    interface MagnusUpdaterListener {
        fun bundlesUpToDate()
        fun bundleCreationFailed(reason: String)
        fun bundleCreationSuccess()
    }


    /**
     * All three writers share the same FileManager, and init sets each of them to "en".
     */
    private val pageBundleWriter = PageBundleWriter(fileManager)
    private val trailBundleWriter = TrailBundleWriter(fileManager)
    private val badgeBundleWriter = BadgeBundleWriter(fileManager)


    private val bundleRegistry: PreferencesBundleRegistry
    /**
     * Holds the first UUID of the theme's monitor list, or null when the theme has none; while it
     * is null, handleLocation registers no beacons.
     */
    private val beaconsUUID: String?
    private val faqsBundleId: String = "pagefaqs_"

    /**
     * handleLocation fills this for every location of every section, whether changed or not, and
     * writeBadgeGroups reads it after all sections are done.
     */
    private var allPlaces: MutableList<PageBundle> = mutableListOf()

    private val beaconManager: NBeaconManager = NBeaconManager(context)
    /**
     * The same downloader serves both the last-updated check and the data download.
     */
    private val downloader: RemoteBundleDownloader
    /**
     * Asset rows are stored against a bundle and a section or parent id; they are removed together
     * with deleted bundles.
     */
    private val db: MagnusUpdaterDatabase

    /**
     * Result of status: NEW when the registry has no entry for the id, MODIFIED when the stored
     * date string differs, and UNCHANGED otherwise.
     */
    enum class BundleStatus {
        NEW, MODIFIED, UNCHANGED
    }

    private val testBeaconMap = mapOf(
        "24317 01" to "24317 57",
        "24317 02" to "24317 58",
        "24317 13" to "24317 59",
        "24317 04" to "24317 60",
        "24317 06" to "24317 61"
    )


    /**
     * The registry is loaded here so that status calls in the first run see the dates saved by
     * earlier runs.
     */
    init {
        db = MagnusUpdaterDatabase(context)

        beaconsUUID = if (Theme.getInstance().has("modules.beacons.monitor_uuids")) {
            val list = Theme.getInstance().getList("modules.beacons.monitor_uuids", String::class.java)
            list.firstOrNull()
        } else {
            null
        }

        downloader = RemoteBundleDownloader(
            "",
            "",
            "",
            Theme.getInstance().getString("modules.updater.download_url"),
            "")

        bundleRegistry = PreferencesBundleRegistry(context).also {
            it.load()
        }

        listOf(pageBundleWriter, trailBundleWriter, badgeBundleWriter).forEach {
            it.language = "en"
        }
    }


    /**
     * This is the entry point; the result arrives later, through the listener callbacks.
     */
    fun useRemoteData() {
        if (skipUpdateCheck) {
            downloadLatestJson(Date())
            return
        }

        // Only download and parse the JSON if the server's data is newer than ours
        downloader.checkForWhenDataLastUpdated(object : RemoteBundleDownloader.DataLastUpdatedListener {
            override fun dataLastUpdated(date: Date?, errorDescription: String?, error: VolleyError?) {
                // A null date means the check failed, and the error description is passed on as
                // the reason.
                if (date == null) {
                    listener?.bundleCreationFailed(errorDescription!!)
                }

                else if (isUpdateRequired(date)) {
                    // The server's date is passed on, not the current time, so the next check
                    // compares two server dates.
                    downloadLatestJson(date)
                }

                else {
                    listener?.bundlesUpToDate()
                }
            }
        })
    }

    private fun downloadLatestJson(date: Date) {
        downloader.simpleDownloadData(object : RemoteBundleDownloader.DownloadListener {
            override fun dataDownloaded(json: JSONObject?, errorDescription: String?, error: VolleyError?) {
                if (json == null) {
                    // A missing error description is reported as an empty string.
                    listener?.bundleCreationFailed(errorDescription ?: "")
                    return
                }

                handleJson(json)
                // The date is stored only after handleJson returns. If handling throws, neither
                // the date nor success is recorded, so the next run downloads again.
                setUpdateDate(date)
                listener?.bundleCreationSuccess()
            }
        })
    }

    // e.g. online is 'tomorrow', this has 'today' then true
    private fun isUpdateRequired(serverLastUpdated: Date): Boolean
    {
        val localLastUpdated = AppPreferences(context).lastUpdatedOnServer
        // The check is strictly newer: a server time of T+1s against a local T gives true, and
        // equal times give false.
        return serverLastUpdated > localLastUpdated
    }

    internal fun setUpdateDate(serverLastUpdated: Date)
    {
        // stores the server date locally to ensure only updating when required
        AppPreferences(context).lastUpdatedOnServer = serverLastUpdated
        // The registry keeps the date too, and save persists it along with every registerBundle
        // call made during this run.
        bundleRegistry.updateLastModifiedDate(serverLastUpdated)
        bundleRegistry.save()
    }

    private fun handleJson(json: JSONObject)
    {
        // The object is turned back into a string so that it goes through the same Klaxon path,
        // with the date converter.
        handleJson(json.toString())
    }

    private fun handleJson(data: String) {
        // Converts the date strings of fields annotated with KlaxonDate
        val dateConverter = object : Converter {
            // Only Date fields use this converter. Values have the form year-month-day
            // hours:minutes:seconds, and a JSON value with no string gives null.
            override fun canConvert(cls: Class<*>) = cls == Date::class.java

            override fun fromJson(jv: JsonValue): Any? =
                jv.string?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(it) }

            override fun toJson(value: Any): String =
                "\"" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(value as Date) + "\""
        }
        val klaxon = Klaxon()
            .fieldConverter(KlaxonDate::class, dateConverter)

        // The data is parsed to a JsonObject first, then mapped onto MagnusData using the
        // registered field converter.
        val jsonObject = klaxon
            .parser(MagnusData::class)
            .parse(StringReader(data)) as JsonObject

        // Deserialize the JSON into MagnusData
        val magnusData: MagnusData? = klaxon.fromJsonObject(
            jsonObject,
            MagnusData::class.java, MagnusData::class) as MagnusData?



        magnusData?.let {
            // If deserialisation yields null, nothing is written, and the caller still reports
            // success.
            handleMagnusData(magnusData)
        }
    }

    private fun handleMagnusData(data: MagnusData) {
        // Beacons are cleared and re-registered between start and end; every place of every
        // section calls registerBeacon, rewritten or not.
        beaconManager.startRegistration()

        beaconManager.clearBeacons()

        // Deletion runs before any writing and works from the bundles already on disk. Ids still
        // present in the new data are kept, and the rest are removed along with their database
        // rows.
        deleteDefunctBundles(data.sections)
        deleteDefunctPages(data.pages)

        // Pages
        for (page in data.pages) {
            // Each page is rewritten only if its status is NEW or MODIFIED.
            handlePage(page)
        }

        // Sections
        // Markers are numbered across the sections, as deleteDefunctBundles numbers them.
        var markersBefore = 0
        // Example: sections with 2 and 3 markers give placemarker-0 and -1, then -2, -3 and -4.
        // The loop index becomes each trail's order.
        for ((i, section) in data.sections.withIndex()) {
            handleSection(section, i, markersBefore)
            markersBefore += section.markers?.size ?: 0
        }

        // This must run after all sections, because handleLocation fills allPlaces.
        writeBadgeGroups(data.sections)

        // The FAQ page is rewritten on every processed download.
        handleFaqs(data.faqs)

        handleIcons(data.icons)

        // The cache is cleared after all writes and deletions, so later reads see the new bundles.
        LanbeTroBundleManager.clearCache()

        // Registration closes only once every section has registered its beacons.
        beaconManager.endRegistration(true)
    }

    private fun deleteDefunctBundles(sections: List<MagnusSection>) {
        // Only "place" page bundles are checked here; "page" bundles are handled by
        // deleteDefunctPages.
        val existingPages = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)
        val existingTrails = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java)

        // Places that are part of sections
        val usedPlaceIds = mutableListOf<String>()
        sections.forEach { section ->
            section.locations?.forEach { location ->
                usedPlaceIds.add(bundleId(location))
            }
        }

        // Markers of all sections, numbered across the sections
        val topLevelMarkerIds = mutableListOf<String>()
        // This must number markers the same way as the loop in handleMagnusData, or live marker
        // bundles would be deleted.
        var markerIndex = 0
        sections.forEach { section ->
            section.markers?.forEach { marker ->
                topLevelMarkerIds.add(bundleId(marker, markerIndex))
                markerIndex++
            }
        }

        // Pages that are neither a place nor a marker of any section
        val defunctPlaces = existingPages.filter { page -> !usedPlaceIds.contains(page.bundleId) && !topLevelMarkerIds.contains(page.bundleId)}
        // A trail is kept only if some section still maps to its bundle id.
        val defunctTrails = existingTrails.filter { trail -> !sections.map { bundleId(it) }.contains(trail.bundleId) }

        defunctPlaces.forEach {
            it.pathToBundle.deleteRecursively()
            // Database rows are removed by using the place's bundle id as the parent.
            db.deleteAllWithParent(it.bundleId)
        }

        defunctTrails.forEach {
            it.pathToBundle.deleteRecursively()
            // Trail rows are removed by the bundle's section, not by its bundle id.
            db.deleteAllInSection(it.section)
        }
    }

    private fun deleteDefunctPages(pages: List<MagnusPage>) {
        // Check the pages are all still around
        val existingPages = LanbeTroBundleManager.getBundles(context, "PageBundles", "page", PageBundle::class.java)
        val notDeleted = pages.map { bundleId(it) }

        // Ids ending in "_" are kept. This spares the FAQ bundle "pagefaqs_", which handleFaqs
        // writes and which no MagnusPage maps to.
        val defunct = existingPages.filter { bundle -> !notDeleted.contains(bundle.bundleId) && !bundle.bundleId.endsWith("_") }
        defunct.forEach {
            it.pathToBundle.deleteRecursively()
            db.deleteAllWithParent(it.bundleId)
        }
    }

    private fun writeBadgeGroups(sections: List<MagnusSection>) {
        // Write badge groups
        val badgeGroups = sections.map { section -> mapOf(
            "tag" to section.id,
            "tagName" to badgeGroupNameForSection(section),
            "filename" to "badge_" + section.id.replace("-", "_")
        )}

        val badgeJSON = JSONArray(Klaxon().toJsonString(badgeGroups))
        // The badge bundle receives every place gathered this run. Each place's badgeGroups holds
        // its section id, which matches a tag here.
        badgeBundleWriter.writeBundle(allPlaces, badgeJSON, true)
    }

    private fun badgeGroupNameForSection(section: MagnusSection): String {
        // "river-walk" becomes "River walk", and "Start-To-End" becomes "Start to End"; capitalize
        // affects only the first character.
        return section.id.replace("-", " ").capitalize().replace(" To ", " to ")
    }

    private fun handleIcons(icons: List<MagnusIcon>) {
        // Without a media bundle, icons are skipped entirely.
        val mediaBundle = MediaLibrary.mediaBundle ?: return

        val downloadableAssets = mutableListOf<DownloadableAsset>()
        for (icon in icons) {
            // Example: id "map-pin" with an icon path ending "pin.svg" gives "map_pin.svg".
            val extension = File(icon.icon).extension
            val filename = icon.id.replace("-", "_") + "." + extension

            val asset = DownloadableAsset(filename, icon.icon, DownloadableAsset.ContentType.Image)
            asset.lastUpdated = icon.modified
            asset.resourceId = icon.id
            downloadableAssets.add(asset)
        }

        // Write bundle
        val paths = pageBundleWriter.writeBundle(mediaBundle, listOf(), downloadableAssets)

        // Update database
        val updatedAssets = update(downloadableAssets, paths, mediaBundle)
        // Icon rows use "__media" as their section.
        db.update(updatedAssets, mediaBundle, "__media")
    }

    private fun handleFaqs(faqs: List<MagnusFaqs>) {
        // The HTML is built in order: an h1 for each subject, then an h2 question and a p answer
        // for each pair.
        val faqsArray = HtmlBody()

        for (faq in faqs) {
            faqsArray.add(HtmlElement("h1", faq.subject, ""))
            faq.faqs.forEach {
                faqsArray.add(HtmlElement("h2", it.q, "")).add(HtmlElement.p(it.a))
            }
        }

        // The whole FAQ list becomes a single HTML body item.
        val items = listOf(BundleBodyItem(BodyItemType.HTML, faqsArray.string(), null, null))
        // This is written without a status check; the trailing "_" in its id keeps
        // deleteDefunctPages from removing it.
        val faqPageBundle = PageBundle(context, faqsBundleId, "page")
        faqPageBundle.title = "FAQs"
        pageBundleWriter.writeBundle(faqPageBundle, items, listOf())
    }

    private fun handleSection(section: MagnusSection, order: Int, markersBefore: Int) {
        // Calculate what needs to be done
        val sectionBundleId = bundleId(section)
        // NEW and MODIFIED both force a rewrite.
        val sectionNeedsUpdating = status(sectionBundleId, section.modified) != BundleStatus.UNCHANGED
        // This counts the locations whose status isn't UNCHANGED; a null location list counts as
        // 0.
        val modifiedLocations = section.locations?.map { status(bundleId(it), it.modified) }?.count { it != BundleStatus.UNCHANGED } ?: 0
        val locationsNeedUpdating = modifiedLocations > 0

        // Is the section and/or the locations modified?
        if (sectionNeedsUpdating || locationsNeedUpdating) {
            val bundle = TrailBundle(context, sectionBundleId, 1, 0L)
            // The title is HTML-escaped, while section.content is inserted raw after the intro
            // paragraph.
            bundle.title = Html.escapeHtml(section.title)
            bundle.description = HtmlBody()
                .add(HtmlElement.p(section.intro))
                .add(HtmlElement.raw(section.content))
                .string()
            // A missing "Length" or "Time" key gives an empty string.
            bundle.distance = section.data["Length"] ?: ""
            bundle.timeTaken = section.data["Time"] ?: ""
            bundle.section = section.id
            bundle.order = order

            // The trail takes the position of its first location; with no locations, the position
            // is left unset.
            section.locations?.firstOrNull()?.let {
                bundle.latitude = it.lat
                bundle.longitude = it.lng
            }

            bundle.pin = section.id

            // Create marker pages
            section.markers?.forEachIndexed { index, marker ->
                handleMarker(marker, markersBefore + index)
            }

            // If there are no locations at all, there's no point rewriting the files for this
            if (section.locations != null) {
                // Create location pages + attach to trail
                val waypoints = section.locations.map {
                    // handleLocation is called with addToAllPlacesOnly false, so every location
                    // here is rewritten and registered, even one whose own status is UNCHANGED.
                    handleLocation(it, section)
                }
                bundle.definedWaypoints = waypoints

                val numUndefined = waypoints.count { it.placeBundleId == null }
                // The map is set only when every waypoint has a place id; for example {0:
                // "place-12", 1: "place-15"}.
                if (numUndefined == 0) {
                    val waypointBundleMap = waypoints.mapIndexed { index, it ->
                        index to it.placeBundleId!!
                    }
                    bundle.waypointPlaceMap = waypointBundleMap.toMap()
                }


                // Create downloadable assets
                val assets = mutableListOf<DownloadableAsset>()
                DownloadableAsset("trail.kml", section.route, DownloadableAsset.ContentType.KML).let {
                    it.lastUpdated = section.modified
                    it.resourceId = section.id + "-kml"
                    assets.add(it)
                }

                DownloadableAsset("banner.png", section.banner, DownloadableAsset.ContentType.Image).let {
                    it.lastUpdated = section.modified
                    it.resourceId = section.id + "-banner"
                    assets.add(it)
                }


                // The icon uses the banner URL and is cropped after download.
                DownloadableAsset("icon@2x.png", section.banner, DownloadableAsset.ContentType.Icon).let {
                    it.lastUpdated = section.modified
                    it.resourceId = section.id + "-icon"
                    it.action = DownloadableAsset.ContentAction.DownloadThenCropToIcon
                    assets.add(it)
                }

                val paths = trailBundleWriter.writeBundle(bundle)
                val updatedAssets = update(assets, paths, bundle).toMutableList()
                // Rows go under the section id, which deleteDefunctBundles uses to drop them.
                db.update(updatedAssets, bundle, section.id)
            }

            // The section is registered even when it has no locations and no trail files were
            // written, so it reads as unchanged next time.
            bundleRegistry.registerBundle(bundle.bundleId, section.modified.toString())
        } else {
            // Nothing to rewrite, but the places are still needed for the badge groups
            section.locations?.forEach {
                // With every status unchanged, each call only registers the beacon, adds the place
                // to allPlaces and returns early.
                handleLocation(it, section, true)
            }
        }
    }

    private fun handlePage(item: MagnusPage) {
        val bundleId = bundleId(item)

        // A null modified date is compared as the current time.
        if (status(bundleId, item.modified ?: Date()) == BundleStatus.UNCHANGED) {
            return
        }


        val bundle = PageBundle(context, bundleId, 1, 0L, false)
        bundle.title = item.title
        bundle.type = 0

        val downloadableAssets = mutableListOf<DownloadableAsset>()

        // Unknown content types are dropped. Each kept block becomes one HTML item, in source
        // order.
        val items = item.content.mapNotNull {
            when (it.type) {
                "content" ->
                    // Basic HTML
                    BundleBodyItem(BodyItemType.HTML, it.text ?: "", null, null)


                "table" ->
                    // HTML table
                    BundleBodyItem(BodyItemType.HTML, if (it.rows != null) htmlForTable(it.rows) else "", null, null)


                "embed" ->
                    // Pass embed html through directly
                    BundleBodyItem(BodyItemType.HTML, it.text ?: "", null, null)


                "images" ->
                    // Gallery images
                    BundleBodyItem(BodyItemType.HTML, if (it.images != null) htmlForPageGallery(item, it.images, downloadableAssets) else "", null, null)


                else ->
                    null
            }
        }

        val paths = pageBundleWriter.writeBundle(bundle, items, downloadableAssets)

        // Update database
        val updateAssets = update(downloadableAssets, paths, bundle).toMutableList()
        // Page asset rows use "_pages" as their section.
        db.update(updateAssets, bundle, "_pages")
        bundleRegistry.registerBundle(bundle.bundleId, item.modified.toString())
    }

    private fun htmlForTable(rows: List<List<String>>): String {
        // Cells are inserted without escaping. Example: [["a","b"]] gives
        // "<table><tr><td>a</td><td>b</td></tr></table>", and no rows gives "<table></table>".
        var html = "<table>"

        rows.forEach {
            html += "<tr>"
            it.forEach {
                html += "<td>$it</td>"
            }
            html += "</tr>"
        }

        html += "</table>"
        return html
    }

    private fun htmlForPageGallery(page: MagnusPage, images: List<MagnusPageImage>, downloadableAssets: MutableList<DownloadableAsset>): String {
        var html = "<div class='gallery-slider'><ul>"

        images.forEach {
            // An image whose URL has no last path segment is left out of both the HTML and the
            // asset list.
            val filename = Uri.parse(it.url).lastPathSegment

            if (filename != null) {
                val asset = DownloadableAsset(filename, it.url, DownloadableAsset.ContentType.Image)
                asset.lastUpdated = page.modified ?: Date()
                asset.resourceId = page.id + "-" + asset.relativePath
                asset.action = DownloadableAsset.ContentAction.Download
                // update later sets this parent again, to the same bundle id.
                asset.parent = bundleId(page)

                val altStr = if (!it.caption.isNullOrEmpty()) {
                    // Apostrophes are escaped because the alt attribute is single-quoted.
                    val sanitized = it.caption.replace("'", "&apos;")
                    "alt='$sanitized'"
                }
                else {
                    ""
                }

                // The link and the img both point at the file name under images/.
                html += "<li><a href='images/$filename'><img $altStr src='images/$filename'></a></li>"

                downloadableAssets.add(asset)
            }
        }

        html += "</ul></div>"

        return html
    }

    private fun handleMarker(marker: MagnusMarker, index: Int) {
        // The id depends only on the marker's index across sections, so reordering markers renames
        // their bundles.
        val bundleId = bundleId(marker, index)
        val bundle = PageBundle(context, bundleId, 1, 0L, false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // fromHtml strips tags and decodes entities, and toString keeps only the text. The
            // flag overload needs API N.
            bundle.title = Html.fromHtml(marker.title, Html.FROM_HTML_MODE_LEGACY).toString()
            bundle.subtitle = Html.fromHtml(marker.summary, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            bundle.title = Html.fromHtml(marker.title).toString()
            bundle.subtitle = Html.fromHtml(marker.summary).toString()
        }

        bundle.type = 1

        bundle.latitude = marker.lat
        bundle.longitude = marker.lng

        bundle.pinName = marker.iconType
        // Markers are pin-only and belong to no badge group, unlike location pages.
        bundle.pinOnly = true
        bundle.includeInDefaultMap = true
        bundle.badgeGroups = arrayOf()

        // The marker is written with no body or assets whenever its section is rewritten, without
        // a status check.
        pageBundleWriter.writeBundle(bundle, listOf(), listOf())

    }

    private fun handleLocation(location: MagnusLocation, section: MagnusSection, addToAllPlacesOnly: Boolean = false): DefinedWaypoint {
        val bundleId = bundleId(location)
        val bundleStatus = status(bundleId, location.modified)

        val bundle = PageBundle(context, bundleId, 1, 0L, false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bundle.title = Html.fromHtml(location.title, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            bundle.title = Html.fromHtml(location.title).toString()
        }
        bundle.latitude = location.lat
        bundle.longitude = location.lng

        // Example: "3-07" gives 307. A null or non-numeric value gives Int.MAX_VALUE, which sorts
        // last.
        bundle.order = location.beaconOrder?.replace("-", "")?.toIntOrNull() ?: Int.MAX_VALUE

        bundle.type = 1
        bundle.beaconId = location.beaconID
        bundle.section = section.id
        bundle.badgeGroups = arrayOf(section.id)

        bundle.includeInDefaultMap = true

        // Example: "24317 57" gives [24317, 57], so a beacon is registered; any other count of
        // numeric parts registers none.
        val beaconNumbers = bundle.beaconId.split(" ").filter { it.toIntOrNull() != null }.map { it.toInt() }
        if (beaconsUUID != null && beaconNumbers.size == 2) {
            beaconManager.registerBeacon(
                NBeacon(bundle.beaconId, beaconsUUID, beaconNumbers[0], beaconNumbers[1])
            )
        }

        // If we've not flagged this whole bundle to have any writes, return early
        if (addToAllPlacesOnly && bundleStatus == BundleStatus.UNCHANGED) {
            // Unchanged places still reach allPlaces so that the badge bundle lists them.
            allPlaces.add(bundle)
            return definedWaypoint(location, bundleId)
        }

        // Create all the page items (e.g. summary, audio and documents)
        var items = mutableListOf<BundleBodyItem>()

        var downloadableAssets = mutableListOf<DownloadableAsset>()

        // Gallery images come first, so the first asset, if there is one, is the first photo.
        downloadableAssets.addAll(galleryImagesFromResources(location.resources))

        downloadableAssets.firstOrNull()?.let {
            val url = it.url
            if (url != null) {
                // The badge icon reuses the first photo's URL and is cropped after download.
                val icon = DownloadableAsset("badge.png", url, DownloadableAsset.ContentType.Icon)
                icon.lastUpdated = location.modified
                icon.resourceId = location.id + "-icon"
                icon.action = DownloadableAsset.ContentAction.DownloadThenCropToIcon
                downloadableAssets.add(icon)
            }
        }

        // The summary paragraph always comes first, before the resource sections.
        items.add(BundleBodyItem(BodyItemType.HTML, HtmlBody()
            .add(HtmlElement("p", location.summary, ""))
            .string(), null, null))

        items.addAll(bodyItemsFromResources(location.resources))
        // The audio and document assets attached to body items are added to the download list
        // before writing.
        downloadableAssets.addAll(items.mapNotNull { it.asset })


        // Write the bundle
        val paths = pageBundleWriter.writeBundle(bundle, items, downloadableAssets)

        // Update database
        downloadableAssets = update(downloadableAssets, paths, bundle).toMutableList()
        // Rows are stored under the section id, so deleteDefunctBundles can remove them with the
        // trail.
        db.update(downloadableAssets, bundle, section.id)


        // The place is registered only after its files and rows are written.
        bundleRegistry.registerBundle(bundle.bundleId, location.modified.toString())
        allPlaces.add(bundle)
        return definedWaypoint(location, bundleId)
    }

    /**
     * Heading text for each resource category; bodyItemsFromResources capitalises the name of any
     * category missing here.
     */
    private val categoryHeadings = mapOf(
        "advice" to "Advice \u2192",
        "landscape" to "Landscape \u2193",
        "historical" to "Historical \u2190",
        "response" to "Response \u2191",
        "reflective" to "Reflective \u2192\u2190",
        "engagement" to "Engagement \u2190\u2192",
        "prayer" to "Prayer \u26ac"
    )

    private fun bodyItemsFromResources(resources:  List<MagnusResource>): List<BundleBodyItem> {
        val items = mutableListOf<BundleBodyItem>()

        // Categories are processed in this fixed order. Resources with any other category, or with
        // a type other than audio or document, are left out.
        listOf("advice", "landscape", "historical", "response", "reflective", "engagement", "prayer").forEach { category ->

            val audioItems = resources
                .filter { it.type == "audio" && it.category == category }
                .map {
                    BundleBodyItem(
                        BodyItemType.AUDIO,
                        "",
                        DownloadableAsset("audio_${it.id}.mp3", it.url, DownloadableAsset.ContentType.Audio, it.id, it.modified),
                        it.summary
                    )
                }

            val documentItems = resources
                .filter { it.type == "document" && it.category == category }
                .map {
                    BundleBodyItem(
                        BodyItemType.DOCUMENT,
                        it.summary,
                        DownloadableAsset("document_${it.id}.pdf", it.url, DownloadableAsset.ContentType.Document, it.id, it.modified),
                        it.title
                    )
                }

            val heading = categoryHeadings[category] ?: category.capitalize()
            val headingItem = BundleBodyItem(BodyItemType.HTML, "<h1 class='resource-section'>$heading</h1>", null, null)

            // Example: a category with one audio and no documents gives heading then audio; a
            // category with neither adds nothing, not even its heading.
            if (audioItems.isNotEmpty() || documentItems.isNotEmpty()) {
                items.add(headingItem)
                items.addAll(audioItems)
                items.addAll(documentItems)
            }
        }
        return items
    }

    private fun galleryImagesFromResources(resources: List<MagnusResource>): List<DownloadableAsset> {
        // The index counts photos only. The second photo ".../view_fade.png" gives
        // "gallery_1_fade.png", and a first photo ".../img" gives "gallery_0.jpg". A malformed URL
        // makes the URL constructor throw.
        val images = resources.filter { it.type == "photo" }.mapIndexed { i, it ->
            val suffix =
                if (File(URL(it.url).path).nameWithoutExtension.endsWith("_fade")) "_fade"
                else ""

            val ext = File(URL(it.url).path).extension
            val filename = "gallery_${i}${suffix}.${if (ext == "") "jpg" else ext}"
            DownloadableAsset(filename, it.url, DownloadableAsset.ContentType.TopGalleryImage).apply {
                resourceId = it.id
                lastUpdated = it.modified
            }
        }

        return images
    }

    /**
     * Returns only the assets that have a URL, each given a path and this bundle as parent; an
     * asset that already has a path keeps it.
     */
    fun update(assets: List<DownloadableAsset>, paths: Map<BundleWriter.PathType, String>, bundle: LanbeTroBundle): List<DownloadableAsset> {
        val finalItems = mutableListOf<DownloadableAsset>()

        assets.filter { it.url != null }.forEach {

            if (it.path == null) {
                val typeMap = mapOf(
                    DownloadableAsset.ContentType.Image to BundleWriter.PathType.Images,
                    DownloadableAsset.ContentType.TopGalleryImage to BundleWriter.PathType.Images,
                    DownloadableAsset.ContentType.Audio to BundleWriter.PathType.Audio,
                    DownloadableAsset.ContentType.Video to BundleWriter.PathType.Video,
                    DownloadableAsset.ContentType.Document to BundleWriter.PathType.Documents
                )

                val type = typeMap[it.contentType]
                if (type != null) {
                    // Example: an Image with relativePath "a.jpg" gets the Images folder joined
                    // with "a.jpg".
                    it.path = File(type.folder, it.relativePath).path
                }
                else {
                    // Icon and KML assets are not in the map, so they keep their relative path.
                    it.path = it.relativePath
                }
            }

            it.parent = bundle.bundleId
            finalItems.add(it)
        }


        return finalItems
    }


    /**
     * The prefixes keep trail, place, marker and page ids apart, and the deletion filters rely on
     * these exact forms.
     */
    fun bundleId(section: MagnusSection): String = "trail-${section.id}"
    fun bundleId(location: MagnusLocation): String = "place-${location.id}"
    fun bundleId(marker: MagnusMarker, index: Int): String = "placemarker-$index"
    fun bundleId(page: MagnusPage): String = "page-${page.id}"

    fun definedWaypoint(location: MagnusLocation, placeBundleId: String): DefinedWaypoint {
        val waypoint = DefinedWaypoint(location.title, location.summary, location.lat, location.lng)
        waypoint.placeBundleId = placeBundleId
        return waypoint
    }

    /**
     * The comparison uses Date.toString, so two dates that differ only in milliseconds count as
     * unchanged.
     */
    fun status(bundleId: String, lastModified: Date): BundleStatus {
        return if (bundleRegistry.isBundleNew(bundleId)) {
            BundleStatus.NEW
        } else {
            if (bundleRegistry.hasBundleChanged(bundleId, lastModified.toString())) {
                BundleStatus.MODIFIED
            } else {
                BundleStatus.UNCHANGED
            }
        }
    }

}
