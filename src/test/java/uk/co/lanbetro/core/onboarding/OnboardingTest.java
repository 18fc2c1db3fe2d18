/*
 * Robolectric tests step through the onboarding screen with its primary button, answer each
 * runtime permission request it makes, and check the heading, the page indicator and the screen
 * started after the last page. page() reads the current heading and indicator. tap() clicks,
 * answers any permission request, drains the main looper and returns the next started activity.
 * mActivity is shared state, so each test builds the activity before it calls either helper. The
 * second test grants location first and turns on partial sync, so the location page is skipped and
 * partial sync follows the last page.
 */
package uk.co.lanbetro.core.onboarding;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.onboarding.PageControlView;
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private OnboardingActivity mActivity;

    /** Heading and indicator (-1: hidden). */
    private String page() {
        PageControlView indicator = mActivity.findViewById(R.id.pageControl);
        // Builds a string such as "Storage 1", meaning the Storage heading with the second
        // indicator position. The welcome page hides the indicator, so it reads "Welcome -1".
        return ((TextView) mActivity.findViewById(R.id.txtHeading)).getText() + " "
                + (indicator.getVisibility() == View.VISIBLE ? indicator.getCurrentPage() : -1);
    }

    /** Taps the primary button and answers the permission it asks for; returns the screen it starts. */
    private Intent tap(String permission, int answer) {
        mActivity.findViewById(R.id.btnPrimary).performClick();
        if (permission != null) {
            // Only the first requested permission is checked against the expected one. Every
            // permission in the request gets the same answer.
            PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
            assertEquals(permission, request.requestedPermissions[0]);
            // The prompt is recorded as a started activity. Taking it off the queue here means the
            // return value below can only be something the answer or the tap started.
            shadowOf(mActivity).getNextStartedActivity(); // the system's prompt
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, answer);
            // No system dialog runs under Robolectric, so the answer is delivered straight to the
            // activity's callback.
            mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Runs any work posted to the main thread, such as moving to the next page, before the
        // caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void pagesAskForTheMissingPermissionsThenStartTheUpdate() {
        mActivity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertEquals("Welcome -1", page());
        // The colour is looked up for the enabled and pressed states together. 0 is the fallback
        // colour if no state in the tint list matches.
        int[] pressed = {android.R.attr.state_enabled, android.R.attr.state_pressed};
        assertEquals(Theme.getInstance().getColor("general.ui_button_primary_highlighted_color"),
                mActivity.findViewById(R.id.btnPrimary).getBackgroundTintList().getColorForState(pressed, 0));
        // The secondary button opens another screen, passing the theme's info URL as the "url"
        // extra.
        mActivity.findViewById(R.id.btnSecondary).performClick();
        assertEquals(Theme.getInstance().getString("modules.onboarding.info_url"),
                shadowOf(mActivity).getNextStartedActivity().getStringExtra("url"));
        tap(null, 0);
        assertEquals("Your location 0", page());
        // Denying location still moves on: the storage page becomes indicator position 1.
        tap(ACCESS_FINE_LOCATION, PERMISSION_DENIED);
        assertEquals("Storage 1", page());
        tap(WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        assertEquals("Ready 2", page());
        // Tapping the Ready page starts the updater, so the returned intent is that screen.
        Intent update = tap(null, 0);
        assertEquals(UpdaterActivity.class.getName(), update.getComponent().getClassName());
    }

    @Test
    public void grantedPermissionSkipsItsPageAndPartialSyncFollows() throws Exception {
        // Both location permissions are granted before the activity is built, so the first tap
        // after Welcome lands on Storage as position 0.
        shadowOf(mApp).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        JSONObject theme = new JSONObject(AssetReader.readFileAsString(mApp, "app.json"));
        // Partial sync is switched on in a parsed copy of the bundled app.json, and the theme is
        // reloaded from that copy.
        theme.getJSONObject("modules").getJSONObject("partial_sync").put("enabled", true);
        Theme.getInstance().configureFromString(theme.toString());
        mActivity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        tap(null, 0);
        assertEquals("Storage 0", page());
        tap(WRITE_EXTERNAL_STORAGE, PERMISSION_DENIED);
        Intent sync = tap(null, 0);
        assertEquals(PartialSyncActivity.class.getName(), sync.getComponent().getClassName());
        // The page count handed on is 3 for this run, in which the location page was skipped.
        assertEquals(3, sync.getIntExtra("NUM_ONBOARDING_PAGES", 0));
    }
}
