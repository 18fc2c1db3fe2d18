/*
 * Walks the user through the onboarding pages held by OnboardingViewModel, filling the heading,
 * body, icon, buttons and page indicator for the current page on each step. The primary button
 * connects the location helper, requests storage permission or simply advances, depending on the
 * page type. Permission pages set waitingForPermissionChanged, and the local
 * "BROADCAST_PERMISSION_CHANGED" receiver clears it and advances. When the view model reports it
 * is finished, the receiver is unregistered and either a partial sync or a full update activity
 * starts in a new task, replacing the current one.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.thefinestartist.finestwebview.FinestWebView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

class OnboardingFragment : BaseFragment(), LocationHelper.LocationHelperDelegate
{
    // Set only while a permission step is pending, so the receiver ignores broadcasts at other
    // times; clearing it on the first broadcast makes repeated broadcasts advance just one page.
    private var waitingForPermissionChanged = false

    private val permissionReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context?, intent: Intent?)
        {
            if (waitingForPermissionChanged)
            {
                waitingForPermissionChanged = false
                moveToNextPage()
            }
        }
    }

    private lateinit var locationHelper: LocationHelper

    private lateinit var viewModel: OnboardingViewModel

    private lateinit var dummyMap: SupportMapFragment

    private lateinit var topLogo: ImageView
    private lateinit var placesTrailsLogo: ImageView
    private lateinit var heading: TextView
    private lateinit var body: TextView
    private lateinit var image: ImageView

    private lateinit var primaryButton: Button
    private lateinit var secondaryButton: Button

    private lateinit var pageControl: PageControlView

    override fun getContentLayout(): Int
    {
        return R.layout.activity_onboarding
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?)
    {
        // The contentView is required

        if (contentView == null)
        {
            return
        }

        // The activity is required

        val activity = this.activity ?: return

        // Start the hidden dummy map and load it with a no-op callback

        dummyMap = childFragmentManager.findFragmentById(R.id.mapDummy) as SupportMapFragment
        // The child map fragment's onCreate and onResume are called directly here, and its ready
        // callback is empty, so this map is never used beyond being loaded.
        dummyMap.onCreate(savedInstanceState)
        dummyMap.onResume()
        dummyMap.getMapAsync(OnMapReadyCallback { })

        heading = contentView.findViewById(R.id.txtHeading)
        body = contentView.findViewById(R.id.txtBody)
        image = contentView.findViewById(R.id.imgImage)

        primaryButton = contentView.findViewById(R.id.btnPrimary)
        secondaryButton = contentView.findViewById(R.id.btnSecondary)

        placesTrailsLogo = contentView.findViewById(R.id.imgPlacesTrailsLogo)
        topLogo = contentView.findViewById(R.id.imgTopLogo)

        pageControl = contentView.findViewById(R.id.pageControl)!!

        if (!Theme.getInstance().getBoolean("modules.onboarding.show_top_logo"))
        {
            topLogo.visibility = View.GONE
        }

        val theme = Theme.getInstance()
        theme.themeButton(primaryButton, null)

        primaryButton.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                primaryButtonTapped()
            }
        })

        secondaryButton.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                secondaryButtonTapped()
            }
        })

        // The first flag is true when either fine or coarse location is not granted, the second
        // when StorageManager reports no storage permission; the cast makes a host activity other
        // than BaseFragmentActivity throw.
        viewModel = OnboardingViewModel(needsLocationPermission(), !StorageManager.hasPermission(activity))
        locationHelper = LocationHelper(activity as BaseFragmentActivity, this)

        // The page count is set before the first populatePage so the indicator already has the
        // right number of boxes when the current page is marked.
        pageControl.numberOfPages = viewModel.getTotalPagesCount()

        populatePage()

        val localBroadcastManager = LocalBroadcastManager.getInstance(activity)
        // This receiver is unregistered in onboardingFinished, or with the view.
        localBroadcastManager.registerReceiver(permissionReceiver, IntentFilter("BROADCAST_PERMISSION_CHANGED"))
    }

    override fun onDestroyView()
    {
        // This also runs after onboardingFinished has unregistered the receiver;
        // LocalBroadcastManager ignores a receiver that is not registered.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(permissionReceiver)
        super.onDestroyView()
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Onboarding flow stuff

    private fun populatePage()
    {
        // Leaves the views untouched if there is no current page or the fragment has no context.
        val page = viewModel.getCurrentPage() ?: return
        val context = this.context ?: return

        heading.text = page.title
        // The alternative body is used only when the page asks for it and also has one; otherwise
        // the normal body is shown.
        body.text = if (page.getUseAltBody() && page.getAltBody() != null) page.getAltBody() else page.getBody()

        if (page.getIconName() != null)
        {
            image.visibility = View.VISIBLE

            // The icon is looked up by name at run time; getIdentifier returns 0 when no drawable
            // has that name.
            val identifier = context.resources.getIdentifier(page.getIconName(), "drawable", context.packageName)
            image.setImageResource(identifier)

            if (Theme.getInstance().has("modules.onboarding.tint_icon_color"))
            {
                // SRC_IN keeps the icon's alpha but replaces its colours with the tint, giving a
                // single-colour icon.
                image.setColorFilter(
                    Theme.getInstance().getColor("modules.onboarding.tint_icon_color"),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
        else
        {
            image.visibility = View.GONE
        }

        primaryButton.text = page.getButton()

        if (page.getInfoButton() != null)
        {
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.text = page.getInfoButton()
        }
        else
        {
            secondaryButton.visibility = View.GONE
        }

        // In progress mode both logos are hidden and the indicator is offset by one, e.g. view
        // model index 1 selects the first box (0).
        if (viewModel.isProgressViewVisible())
        {
            pageControl.visibility = View.VISIBLE
            placesTrailsLogo.visibility = View.GONE
            topLogo.visibility = View.GONE

            // The page control's index is one lower than the view model's page index
            pageControl.currentPage = viewModel.getCurrentPageIndex() - 1
        }
        else
        {
            pageControl.visibility = View.GONE
            placesTrailsLogo.visibility = View.VISIBLE
            // The top logo returns only when the theme flag is set, matching the check made during
            // setup.
            topLogo.visibility = if (Theme.getInstance().getBoolean("modules.onboarding.show_top_logo")) View.VISIBLE else View.GONE
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Button taps

    private fun primaryButtonTapped()
    {
        // A null type (no current page) or any other type falls to else, so the tap does nothing.
        when (viewModel.getCurrentPage()?.getType())
        {
            OnboardingPageType.Location -> askForLocationPermission()
            OnboardingPageType.Storage -> askForStoragePermission()
            OnboardingPageType.Info -> moveToNextPage()
            else -> return
        }
    }

    private fun moveToNextPage()
    {
        // Finishing is checked before advancing, so a tap on the last page ends onboarding instead
        // of moving past the last page.
        if (viewModel.isFinished())
        {
            onboardingFinished()
        }
        else
        {
            viewModel.nextPage()
            populatePage()
        }
    }

    private fun askForLocationPermission()
    {
        // The flag is raised before connecting so a broadcast sent during connect still advances
        // the page.
        waitingForPermissionChanged = true
        locationHelper.connect()
    }

    private fun askForStoragePermission()
    {
        val activity = this.activity ?: return

        waitingForPermissionChanged = true

        // A false result means no request was made, so there is no broadcast to wait for and the
        // flow continues at once; otherwise the receiver advances once the broadcast arrives.
        if (!StorageManager.requestPermissionIfNeeded(activity))
        {
            // No permission request was made, so move on to the next page straight away

            waitingForPermissionChanged = false
            moveToNextPage()
        }
    }

    private fun secondaryButtonTapped()
    {
        val activity = this.activity ?: return
        val page = viewModel.getCurrentPage() ?: return

        val infoURL = page.getInfoURL()

        if (infoURL != null)
        {
            // Pages without an info URL make this button a no-op.
            FinestWebView.Builder(activity).show(infoURL.toString())
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Permission stuff

    override fun onLocationHelperConnected()
    {

    }

    // The delegate callbacks do nothing here; progress after the location step depends only on the
    // permission broadcast.
    override fun locationUpdated(location: Location?): Boolean
    {
        return false
    }

    // A denial does not advance the flow by itself.
    override fun userDeniedAccessToLocation()
    {

    }

    private fun needsLocationPermission(): Boolean
    {
        val ctx = this.context
        if (ctx != null)
        {
            // Both permissions must be granted for this to report that nothing is needed.
            return (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        }

        // With no context, location permission is reported as not needed.
        return false
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private fun onboardingFinished()
    {
        val context = this.context ?: return

        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        // Unregistering first stops a late permission broadcast from calling moveToNextPage after
        // onboarding has ended.
        localBroadcastManager.unregisterReceiver(permissionReceiver)

        val intent: Intent

        val theme = Theme.getInstance()
        // The partial sync screen also gets the onboarding page count; the full updater gets only
        // the initial-update flag.
        if (theme.getBoolean("modules.partial_sync.enabled"))
        {
            intent = Intent(context, PartialSyncActivity::class.java)
            intent.putExtra("FIRST_TIME", true)
            intent.putExtra("NUM_ONBOARDING_PAGES", viewModel.getTotalPagesCount())
        }
        else
        {
            intent = Intent(context, UpdaterActivity::class.java)
            intent.putExtra("INITIAL_UPDATE", true)
        }

        // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK;
        // together they remove the existing task, so Back cannot return to onboarding.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}
