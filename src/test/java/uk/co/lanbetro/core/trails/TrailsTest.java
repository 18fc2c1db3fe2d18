/*
 * Tests the trails list and the trail info screen on updated test content. They check card text,
 * header images, opening info by tapping a card, the start button that offers to turn on place
 * alerts, and the map opened for the started trail. startAnswering turns alerts off, counts
 * TRAIL_STARTED_EVENT broadcasts in mStarted, taps start and answers the dialog. assertTrailMap
 * then checks that count, the active trail and the map screen in one comparison. The second test
 * removes the coast trail's length from content.json before the update and hides the badge through
 * the theme.
 */
package uk.co.lanbetro.core.trails;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import uk.co.lanbetro.core.*;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.destinatorselector.TrailsActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrailsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    /**
     * JUnit creates a new instance for each test, so this count starts at 0, and assertTrailMap
     * expects exactly one start.
     */
    private int mStarted;

    @Test
    public void listOpensInfoThatStartsTrailAfterEnablingAlerts() throws Exception {
        new TestContent(mApp).update();
        Activity list = Robolectric.buildActivity(TrailsActivity.class, IntentBuilderKt.buildIntentFromUrl(mApp,
                new URI("wt://trails")).putExtra("ARG_PRIMARY_TRAIL_ID", "trail-woodland")).setup().get();
        ViewGroup cards = list.findViewById(R.id.rcvTrailsList);
        View coast = cards.getChildAt(1);
        assertEquals("Woodland Walk|A shady loop through old woodland to the mill.|2.5 km|Coast Path|3 km",
                text(cards.getChildAt(0), R.id.txtTitle, R.id.txtSummary, R.id.txtDistance) + "|" + text(coast, R.id.txtTitle, R.id.txtDistance));
        assertTrue(cards.getChildAt(0).findViewById(R.id.imgHeader).isShown() && !coast.findViewById(R.id.imgHeader).isShown());

        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up 20 px inside the coast card, at time 0, tap that card.
            cards.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20, coast.getY() + 20, 0));
        }
        ActivityController<TrailInfoActivity> info = Robolectric.buildActivity(TrailInfoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        View root = info.get().findViewById(android.R.id.content);
        assertEquals("Coast Path|3 km|1 h 30 min|Start trail", text(root, R.id.txt_trail_title, R.id.txt_distance,
                R.id.txt_time, R.id.btn_start_trail));
        assertTrue(root.findViewById(R.id.lytBadge).isShown());

        // Accepting turns place alerts on and starts LocationService.
        startAnswering(root, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mPrefs.getBoolean("pref_check_alert_at_places", false));
        assertEquals(LocationService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertTrailMap(info.get());
        // After a pause and resume the trail is active, so the button offers to continue.
        info.pause().resume();
        assertEquals("Continue trail", text(root, R.id.btn_start_trail));
    }

    @Test
    public void emptyFieldsAndHiddenBadgeLeftOutAndNoStillStarts() throws Exception {
        TestContent content = new TestContent(mApp);
        File json = new File(content.www, "content.json");
        Files.write(json.toPath(), new String(Files.readAllBytes(json.toPath()), "UTF-8")
                .replace("\"Length\": \"3 km\", ", "").getBytes("UTF-8"));
        content.update();
        Activity list = Robolectric.buildActivity(TrailsActivity.class).setup().get();
        // findViewById returns the first matching view in the list. With no length, the distance
        // field shows the trail's time instead.
        assertEquals("1 h 30 min", text(list.findViewById(R.id.rcvTrailsList), R.id.txtDistance));

        ((JSONObject) Theme.getInstance().getData("modules.trails", false)).put("info_header_hide_badge", true);
        // The badge flag is set on the theme data before this screen is built. The screen is
        // opened directly by bundle id.
        Activity info = Robolectric.buildActivity(TrailInfoActivity.class,
                new Intent().putExtra("EXTRA_TRAIL_BUNDLE_ID", "trail-coast")).setup().get();
        View root = info.findViewById(android.R.id.content);
        assertFalse(root.findViewById(R.id.txt_distance).isShown() || root.findViewById(R.id.lytBadge).isShown());
        startAnswering(root, DialogInterface.BUTTON_NEGATIVE);
        // The default true makes a missing key fail. Declining leaves alerts off and starts no
        // service, yet the trail still starts and its map still opens.
        assertFalse(mPrefs.getBoolean("pref_check_alert_at_places", true));
        assertNull(shadowOf(mApp).getNextStartedService());
        assertTrailMap(info);
    }

    /** Starts the trail with alerts off and answers the dialog that offers them. */
    private void startAnswering(View root, int button) {
        // commit() writes synchronously, so alerts are already off when the start button is
        // tapped.
        mPrefs.edit().putBoolean("pref_check_alert_at_places", false).commit();
        // A receiver is registered on each call. Each test calls this once, which is why the
        // expected count is 1.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStarted++;
            }
        }, new IntentFilter(LocationService.TRAIL_STARTED_EVENT));
        root.findViewById(R.id.btn_start_trail).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on alerts at places so you know when you reach each stop?", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTrailMap(Activity info) {
        Intent map = shadowOf(info).getNextStartedActivity();
        assertEquals("1 trail-coast .modules.mapping.OnlineMapActivity trail-coast true", mStarted + " "
                + new TrailCompletionManager(mApp).activeTrail() + " " + map.getComponent().getShortClassName() + " "
                + map.getStringExtra("ROUTE_BUNDLE_ID_EXTRA") + " " + map.getBooleanExtra("SHOW_ONLY_ROUTE_EXTRA", false));
    }

    private static String text(View root, int... ids) {
        String s = "";
        for (int id : ids) {
            // The "|" separator is added only once s is non-empty, so an empty first text leaves
            // no leading bar.
            s += (s.isEmpty() ? "" : "|") + ((TextView) root.findViewById(id)).getText();
        }
        return s;
    }
}
