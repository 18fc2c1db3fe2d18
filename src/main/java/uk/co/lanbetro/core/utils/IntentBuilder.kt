package uk.co.lanbetro.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.thefinestartist.finestwebview.FinestWebView
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroActivity
import uk.co.lanbetro.core.modules.badges.BadgeGroupsActivity
import uk.co.lanbetro.core.modules.destinatorselector.TrailsActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.quiz.QuizActivity
import uk.co.lanbetro.core.modules.settings.SettingsActivity
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import java.net.URI
import java.net.URISyntaxException

/**
 * App links: wt://<kind>[/<bundleId>]. Returns an explicit intent, or null for anything else.
 */
fun buildIntentFromUrl(context: Context, uri: URI): Intent? {
    if (uri.scheme != "wt") {
        return null
    }
    val id = uri.path?.trim('/')?.takeIf { it.isNotEmpty() }
    return when (uri.host) {
        "place", "page" -> id?.let { Intent(context, PlaceActivity::class.java).putExtra(PlaceActivity.EXTRA_PAGE_ID, it) }
        "trail" -> id?.let {
            // A trail link reuses the map screen, limited to that one route.
            Intent(context, OnlineMapActivity::class.java)
                .putExtra(OnlineMapFragment.ROUTE_BUNDLE_ID_EXTRA, it)
                .putExtra(OnlineMapFragment.SHOW_ONLY_ROUTE_EXTRA, true)
        }
        "quiz" -> id?.let { Intent(context, QuizActivity::class.java).putExtra(QuizActivity.QUIZ_ID, it) }
        "map" -> Intent(context, OnlineMapActivity::class.java)
        "trails" -> Intent(context, TrailsActivity::class.java)
        "badges" -> Intent(context, BadgeGroupsActivity::class.java)
        "expert" -> Intent(context, ExpertIntroActivity::class.java)
        "settings" -> Intent(context, SettingsActivity::class.java)
        "update" -> Intent(context, UpdaterActivity::class.java)
        else -> null
    }
}

fun URI.buildIntentFromUrl(context: Context): Intent? = buildIntentFromUrl(context, this)

/**
 * Web links open in the in-app browser, app links start their screen; anything else is ignored.
 */
fun handleUrl(activity: Activity, url: String?, extras: Bundle?) {
    if (url == null) {
        return
    }
    if (url.startsWith("http://") || url.startsWith("https://")) {
        FinestWebView.Builder(activity).show(url)
        return
    }
    // A malformed string and an unmapped link both end up null and return without starting
    // anything.
    val intent = try {
        buildIntentFromUrl(activity, URI(url))
    } catch (e: URISyntaxException) {
        null
    } ?: return
    // Caller extras go in last, so on a shared key they replace what buildIntentFromUrl put there.
    extras?.let { intent.putExtras(it) }
    activity.startActivity(intent)
}
