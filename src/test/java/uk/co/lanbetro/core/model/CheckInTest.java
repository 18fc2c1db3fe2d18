/*
 * Installs the sample content and starts the coast trail, then opens the trail map. Checks in at
 * each of the trail's three places through the waypoint dialog's button. After each check-in it
 * reads back trail progress, the check-in count and the posted notifications. The woodland places
 * are then checked in directly, and the test checks that the group and all-badges notifications
 * appear only once a whole group, and then every badge, is earned.
 */
package uk.co.lanbetro.core.model;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestContent;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
    /**
     * Notification ids read back by text: the single-badge notice, the group notice and the
     * all-badges notice.
     */
    private static final int BADGE = 3003, GROUP = 3004, ALL = 3005;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private String text(int id) {
        Notification n = shadowOf(manager).getNotification(id);
        // Returns null when no notification with that id is posted, so assertEquals(null, ...)
        // checks that none was sent.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private PageBundle place(String id) {
        return LanbeTroBundleManager.getBundle(app, id, "PageBundles", "place", PageBundle.class);
    }

    @Test
    public void waypointCheckInsStoreProgressAndAwardBadgesWhenDue() throws Exception {
        TestContent content = new TestContent(app);
        content.update();
        content.stop();
        TrailCompletionManager trails = new TrailCompletionManager(app);
        trails.startTrail("trail-coast");
        // The extras open the map on trail-coast alone, so the fragment can show that trail's
        // waypoint dialogs.
        Intent intent = new Intent(app, OnlineMapActivity.class)
                .putExtra("ROUTE_BUNDLE_ID_EXTRA", "trail-coast").putExtra("SHOW_ONLY_ROUTE_EXTRA", true);
        OnlineMapActivity activity = Robolectric.buildActivity(OnlineMapActivity.class, intent).setup().get();
        OnlineMapFragment map = (OnlineMapFragment) activity.getSupportFragmentManager().getFragments().get(0);
        CheckInManager checkIns = new CheckInManager(app);
        for (int i = 0; i < 3; i++) {
            PageBundle place = place("place-10" + (i + 1));
            checkIns.trackUserVisitedPlace(place);  // as the location service does nearby
            // Notifications raised by the visit are cancelled, so only those from the check-in
            // button are read below.
            manager.cancelAll();
            // i is the waypoint's index on the trail: place-101 is 0 and place-103 is 2.
            map.showWayPointInformation(place.getTitle(), "", i);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_checkin_place).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(trails.isPlaceCompletedForTrail(place.getBundleId(), "trail-coast"));
            assertEquals(1, checkIns.numberOfCheckIns(place));
            assertEquals("Coast: you have earned the badge for " + place.getTitle() + ".", text(BADGE));
            // The group notice appears only on the third coast place, once all three of its badges
            // are held.
            assertEquals(i == 2 ? "You have earned every badge in Coast." : null, text(GROUP));
            assertNull(text(ALL));
        }

        // checkInToday on the three woodland places completes that group. Only the last one also
        // completes every badge.
        checkIns.checkInToday(place("place-201"));
        checkIns.checkInToday(place("place-202"));
        assertNull(text(ALL));
        checkIns.checkInToday(place("place-203"));
        assertEquals("You have earned every badge in Woodland.", text(GROUP));
        assertEquals("You have earned every badge. Congratulations!", text(ALL));
    }
}
