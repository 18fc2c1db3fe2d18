/*
 * A debug screen that, each time its Update button is pressed, reports the last known location and
 * the nearest place eligible for a GPS trigger. It also shows whether that place lies within its
 * trigger radius and whether it was already visited today. setupContentLayout only binds the views
 * and the button. update does the work: it reads BaseApplication.mLastKnownLocation, scans place
 * PageBundles for the one closest in straight-line distance, and asks CheckInManager about today's
 * visits. The fields stay as laid out until the button is first pressed.
 */
package uk.co.lanbetro.core.modules.mapping

import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.app.BaseApplication
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment

class LocationDebugFragment : BaseFragment() {

    private lateinit var locationTextView: TextView
    private lateinit var nearestPlaceTextView: TextView
    private lateinit var placeToTriggerTextView: TextView
    private lateinit var triggeredTodayTextView: TextView

    override fun getContentLayout(): Int {
        return R.layout.activity_location_debug
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // The !! makes a null contentView throw here. After it, the following lookups treat
        // contentView as non-null.
        locationTextView = contentView!!.findViewById(R.id.txtLocation)
        nearestPlaceTextView = contentView.findViewById(R.id.txtNearestPlace)
        placeToTriggerTextView = contentView.findViewById(R.id.txtPlaceToTrigger)
        triggeredTodayTextView = contentView.findViewById(R.id.txtTriggeredToday)
        contentView.findViewById<Button>(R.id.btnUpdate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@LocationDebugFragment.update()
            }
        })
    }

    private fun update() {
        // Does nothing while the fragment has no context. Inside the block, this is the Context
        // passed to the bundle manager and to CheckInManager.
        context?.run {
            var location = BaseApplication.mLastKnownLocation
            if(location == null) {
                locationTextView.text = "No location set"
            } else {
                locationTextView.text = "Lat ${location.latitude} lon ${location.longitude}"

                val placeBundles = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle::class.java)

                var closestPlace : PageBundle? = null
                val checkInManager = CheckInManager(this)

                for (pageBundle in placeBundles) {
                    // Places with a beacon and pin-only markers are left out, as the location
                    // service does, so only GPS-triggered places are compared.
                    if (pageBundle.beaconId != null || pageBundle.isPinOnly) {
                        continue
                    }

                    // The first eligible place seeds the search, and later ones replace it only
                    // when strictly nearer, so on a tie the earlier place wins. For example,
                    // places at 300 m, 120 m and 120 m leave the first 120 m place.
                    if (closestPlace == null) {
                        closestPlace = pageBundle
                    } else {
                        // Location objects are built only to call distanceTo. The current closest
                        // place's Location is rebuilt on every comparison.
                        val candidateLocation = Location("fake")
                        candidateLocation.latitude = pageBundle.latitude
                        candidateLocation.longitude = pageBundle.longitude

                        val currentClosestLocation = Location("fake")
                        currentClosestLocation.latitude = closestPlace.latitude
                        currentClosestLocation.longitude = closestPlace.longitude


                        if (location.distanceTo(candidateLocation) < location.distanceTo(currentClosestLocation)) {
                            closestPlace = pageBundle
                        }

                    }
                }

                // Clearing the other two fields keeps results from an earlier press off the
                // screen.
                if(closestPlace == null) {
                    nearestPlaceTextView.text = "No places which are eligible for GPS trigger"
                    placeToTriggerTextView.text = ""
                    triggeredTodayTextView.text = ""
                } else {
                    val placeLocation = Location("fake")
                    placeLocation.latitude = closestPlace.latitude
                    placeLocation.longitude = closestPlace.longitude

                    // distanceTo returns metres as a Float, which is printed unrounded.
                    val distance = location.distanceTo(placeLocation)
                    nearestPlaceTextView.text = "${closestPlace.title}, ${distance}m away"

                    // A place triggers only when it is strictly inside its radius: with a radius
                    // of 50, 49.5 m triggers but exactly 50 m does not.
                    if(distance < closestPlace.triggerRadius) {
                        placeToTriggerTextView.text = "This place would trigger"
                        if (checkInManager.visitedToday(closestPlace)) {
                            // The value from timeSinceLastVisit is divided by 1000 before it is
                            // shown with an s suffix.
                            triggeredTodayTextView.text = "Already triggered today ${checkInManager.timeSinceLastVisit(closestPlace) / 1000}s ago"
                        } else {
                            triggeredTodayTextView.text = "Should show notification"
                        }
                    } else {
                        // The radius is shown so that it can be compared with the distance printed
                        // above.
                        placeToTriggerTextView.text = "Place too far away to trigger (trigger distance ${closestPlace.triggerRadius})"
                        triggeredTodayTextView.text = ""
                    }
                }
            }
        }
    }

}
