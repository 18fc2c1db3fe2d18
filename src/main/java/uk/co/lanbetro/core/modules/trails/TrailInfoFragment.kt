/*
 * Shows the detail screen for one trail and lets the user start or continue it. setupContentLayout
 * first loads the TrailBundle from the fragment arguments. It then fills in the banner, badge,
 * title, distance, time and HTML description, and styles the action button from Theme keys.
 * onResume labels that button according to whether TrailCompletionManager reports this trail as
 * active. A tap opens the trail at once when alerting at places is on; otherwise it first goes
 * through a dialog that can enable it, before showTrail marks the trail active and opens the map
 * limited to this route.
 */
package uk.co.lanbetro.core.modules.trails

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

class TrailInfoFragment : BaseFragment() {

    /**
     * Assigned only by retrieveTrailBundle when arguments exist; every later read, including
     * getRelatedSectionId, assumes it is set.
     */
    lateinit var trailBundle: TrailBundle

    private lateinit var startTrailButton: Button

    /**
     * The bundle must be loaded before anything else here, because the views and relatedSectionId
     * (used for the button colour key) all read trailBundle.
     */
    override fun setupContentLayout(
        rootView: View?,
        savedInstanceState: Bundle?
    ) {
        //Get the trip from bundle
        retrieveTrailBundle()

        activity!!.title = Theme.getInstance().getString("modules.trails.info_title")

        //Setup trip banner image
        val imgBanner = rootView!!.findViewById<ImageView>(R.id.img_trail_banner)
        // Only the first image path feeds the banner; with no images the banner is removed from
        // the layout instead of staying empty.
        if (trailBundle.imagePaths.isNotEmpty()) {
            val img = BitmapFactory.decodeFile(trailBundle.imagePaths.first().absolutePath)
            imgBanner.setImageBitmap(img)
        } else {
            imgBanner.visibility = View.GONE
        }

        //Setup the header background colour
        val llHeader = rootView.findViewById<LinearLayout>(R.id.llt_header)
        // The header may be absent from the inflated layout, hence the null check; the badge mask
        // below is tinted with the same theme colour.
        if (llHeader != null) {
            llHeader.setBackgroundColor(getColor("modules.trails.info_header_background_color"))
        }

        if (!Theme.getInstance().getBoolean("modules.trails.info_header_hide_badge")) {
            //Setup trip badge image
            val imgMask = rootView.findViewById<ImageView>(R.id.imgMask)
            val imgIcon = rootView.findViewById<ImageView>(R.id.img_trail_badge)

            // With SRC_IN the header colour shows only where the mask image is opaque, so the mask
            // keeps its shape but takes the header colour.
            val img = BitmapFactory.decodeFile(trailBundle.badgePath.absolutePath)
            imgIcon.setImageBitmap(img)

            val color = getColor("modules.trails.info_header_background_color")
            imgMask.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        } else {
            val badgeLayout = rootView.findViewById<View>(R.id.lytBadge)
            badgeLayout.visibility = View.GONE
        }

        //Setup trail title
        val txtTitle = rootView.findViewById<TextView>(R.id.txt_trail_title)
        txtTitle.text = trailBundle.title
        txtTitle.textSize = Theme.getInstance().getFontSize("modules.trails.info_header_font").toFloat()
        txtTitle.setTextColor(Theme.getInstance().getColor("modules.trails.info_header_text_color"))

        //Setup trail distance
        val txtDistance = rootView.findViewById<TextView>(R.id.txt_distance)
        // A null or empty value hides the view rather than showing a blank line; the time field
        // below works the same way.
        if (trailBundle.distance.isNullOrEmpty()) {
            txtDistance.visibility = View.GONE
        } else {
            txtDistance.text = trailBundle.distance
        }

        //Setup trail time taken
        val txtTime = rootView.findViewById<TextView>(R.id.txt_time)
        if (trailBundle.timeTaken.isNullOrEmpty()) {
            txtTime.visibility = View.GONE
        } else {
            txtTime.text = trailBundle.timeTaken
        }

        val txtDetails = rootView.findViewById<TextView>(R.id.txt_details)
        // The two-argument fromHtml exists from API 24 (N); older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtDetails.text = Html.fromHtml(trailBundle.description, Html.FROM_HTML_MODE_LEGACY)
        } else {
            txtDetails.text = Html.fromHtml(trailBundle.description)
        }

        startTrailButton = rootView.findViewById<Button>(R.id.btn_start_trail)

        val backgroundColorKey = Theme.getInstance().getColorKey(
            relatedSectionId,
            "modules.trails.info_action",
            true
        )
        // When the theme asks for no images, 0 is passed for both drawable ids instead of the
        // start and disclosure drawables.
        if (Theme.getInstance().getBoolean("modules.trails.info_action_no_images")) {
            styleButton(startTrailButton, backgroundColorKey, 0, 0)
        } else {
            styleButton(
                startTrailButton,
                backgroundColorKey,
                R.drawable.button_start_trail,
                R.drawable.button_disclosure
            )
        }

        // With alerts already on the trail opens directly; otherwise the dialog decides whether to
        // enable them first.
        startTrailButton.setOnClickListener {
            if (isAlertAtPlacesOn()) {
                showTrail()
            } else {
                askUserToTurnOnAlertAtPlaces()
            }
        }
    }

    /**
     * The label is set here rather than in setupContentLayout so it refreshes on return from the
     * map, after showTrail may have made this trail active; it relies on startTrailButton already
     * being assigned.
     */
    override fun onResume() {
        super.onResume()

        val trailManager = TrailCompletionManager(context!!)
        val isActive = trailManager.activeTrail() == trailBundle.bundleId

        val textPropertyName = if (isActive) {
            "modules.trails.info_action_continue_text"
        } else {
            "modules.trails.info_action_start_text"
        }
        startTrailButton.text = Theme.getInstance().getString(textPropertyName)
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_trail_intro
    }

    override fun getRelatedSectionId(): String? {
        return trailBundle.section
    }

    /**
     * With null arguments nothing is assigned, and trailBundle stays uninitialised.
     */
    fun retrieveTrailBundle() {
        arguments?.let {
            val bundleId = it.getString(EXTRA_TRAIL_BUNDLE_ID)
            trailBundle = LanbeTroBundleManager.getBundle(
                context,
                bundleId,
                "Trails",
                null,
                TrailBundle::class.java
            ) as TrailBundle
        }
    }

    fun isAlertAtPlacesOn() : Boolean {
        val helper = LocationHelper(context, null)
        return helper.isAlertAtPlacesOn()
    }

    /**
     * Both buttons end in showTrail: "No" goes there directly, and "Enable" goes there after
     * turning alerts on. Dismissing the dialog without pressing a button opens nothing.
     */
    fun askUserToTurnOnAlertAtPlaces() {
        AlertDialog
            .Builder(context)
            .setMessage(Localiser.stringForIdentifier("TrailInfoEnableAlerting"))
            .setNegativeButton("No") { _, _ ->
                showTrail()
            }.setPositiveButton("Enable") { _, _ ->
                enableAlertAtPlaces()
            }.show()
    }

    /**
     * The preference is written before LocationService starts, then the trail is shown. If the
     * fragment has no activity, all of this is skipped, including showing the trail.
     */
    fun enableAlertAtPlaces() {
        val activity = activity
        if (activity != null) {
            PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(
                    getString(R.string.pref_check_alert_at_places),
                    true
                ).apply()
            activity.startService(Intent(activity, LocationService::class.java))
            showTrail()
        }
    }

    /**
     * startTrail and TRAIL_STARTED_EVENT happen only when this trail is not already active, so
     * continuing a trail neither restarts it nor broadcasts again. The map always gets this bundle
     * id with show-only-route set to true. Without a context nothing happens.
     */
    fun showTrail() {
        val context = this.context
        if (context != null) {
            val trailCompletionManager = TrailCompletionManager(context)
            if (trailBundle.bundleId != trailCompletionManager.activeTrail()) {
                trailCompletionManager.startTrail(trailBundle.bundleId)
                LocalBroadcastManager
                    .getInstance(context)
                    .sendBroadcast(Intent(LocationService.TRAIL_STARTED_EVENT))
            }

            val intent = Intent(context, OnlineMapActivity::class.java)
            intent.putExtra(OnlineMapFragment.ROUTE_BUNDLE_ID_EXTRA, trailBundle.bundleId)
            intent.putExtra(OnlineMapFragment.SHOW_ONLY_ROUTE_EXTRA, true)
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Argument key under which callers pass the trail's bundle id, read by
         * retrieveTrailBundle.
         */
        val EXTRA_TRAIL_BUNDLE_ID = "EXTRA_TRAIL_BUNDLE_ID"
    }
}
