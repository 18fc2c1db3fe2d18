/*
 * Drives the map screens over the sample content under Robolectric with native graphics, so a pin
 * can be told apart by the colour of the pixel just above its point. Each test first calls
 * install, which can edit content.json, then opens a screen by activity or by wt: link. It acts on
 * the screen through camera moves, touch events, simulated location fixes, menu items and dialog
 * clicks. Results are read back as pixel colours, the text of the latest shown dialog, and the
 * next started activity with its extras. The content set up by install is stopped after every
 * test.
 */
package uk.co.lanbetro.core.mapping;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.location.*;
import android.os.*;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.LatLng;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestContent;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.model.*;
import uk.co.lanbetro.core.modules.mapping.*;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map screens on the sample content: pins tapped on the map view and told apart by colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreensTest {
    // The coast trail starts at the clifftop, the woodland one at the oak.
    static final double[] CLIFFTOP = {50.6032, -3.4011}, HARBOUR = {50.6055, -3.3968}, COVE = {50.609, -3.388},
            MARKER = {50.6071, -3.3925}, OAK = {50.7521, -3.5478}, STREAM = {50.754, -3.5452};
    // downloaded icons, theme pins
    static final int COAST_ICON = 0xff1450e6, WOODLAND_ICON = 0xff149628, MARKER_ICON = 0xfffa50a0, DEFAULT_PIN = 0xffef6c00,
            WAYPOINT_PIN = 0xff1565c0, COMPLETED_PIN = 0xff2e7d32, UNLINKED_PIN = 0xff757575;
    /**
     * Prefix of what started() returns for a place page: the short class name, then the start of
     * the extras bundle. Tests append the place id and "}]".
     */
    static final String PLACE = ".modules.places.PlaceActivity Bundle[{uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID=";

    /**
     * Set by install and stopped in stop, so each test calls install before anything else.
     */
    TestContent mContent;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        mContent.stop();
    }

    /** The sample content, with one edit of its content.json, installed by the updater. */
    void install(String from, String to) throws Exception {
        // Location permission is granted and the last known location cleared, so a test has no fix
        // until locate supplies one.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaseApplication.mLastKnownLocation = null;
        mContent = new TestContent(app());
        // The edit is applied to the served content.json before update, so the updater installs
        // the edited copy. install("", "") leaves the file unchanged.
        edit(new File(mContent.www, "content.json"), from, to);
        mContent.update();
        // Activities started during the update are discarded, so started() reports only what the
        // test itself triggers.
        shadowOf(app()).clearNextStartedActivities();
    }

    static void edit(File file, String from, String to) throws Exception {
        // Every occurrence of from is replaced, reading and writing UTF-8. If from is absent, the
        // same text is written back.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        // setup takes the activity through create, start and resume. The half-second idle then
        // runs main-looper work posted meanwhile.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(500);
        return activity;
    }

    static Fragment open(String url) throws Exception {
        // The wt: URL is turned into an OnlineMapActivity intent by the app's own intent builder.
        return open(OnlineMapActivity.class, IntentBuilderKt.buildIntentFromUrl(app(), new URI(url))).getFragment();
    }

    static void idle(long ms) throws Exception {
        // The main looper is idled again and again for real wall-clock time, with 20 ms sleeps in
        // between, so work posted during one pass is run by a later one.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static SupportMapFragment mapView(Fragment screen) {
        // Returns null if the screen has no child fragment with the mapview id.
        return (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapview);
    }

    static GoogleMap map(Fragment screen) throws Exception {
        // The one-element array lets the lambda store the map. It stays null if the callback has
        // not run by the end of the 50 ms idle.
        GoogleMap[] map = {null};
        mapView(screen).getMapAsync(m -> map[0] = m);
        idle(50);
        return map[0];
    }

    /** Centres the map on the point; returns the screen point just above it, inside a pin there. */
    static Point focus(Fragment screen, double[] at, float zoom) throws Exception {
        GoogleMap map = map(screen);
        // moveCamera applies at once, so the projection below already reflects the new centre and
        // zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(at[0], at[1]), zoom));
        Point p = map.getProjection().toScreenLocation(new LatLng(at[0], at[1]));
        // Screen y grows downward, so subtracting 8 moves the point up from the anchor into the
        // pin body.
        p.y -= 8;
        return p;
    }

    static void tap(Fragment screen, double[] at) throws Exception {
        Point p = focus(screen, at, 18);
        // A down and an up at the same point, with zero event times, reach the map view as a tap.
        // The idle afterwards lets any callout dialog open.
        mapView(screen).getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView(screen).getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(200);
    }

    static int pixel(Fragment screen, double[] at, float zoom) throws Exception {
        Point p = focus(screen, at, zoom);
        View view = mapView(screen).getView();
        // The view is drawn into an ARGB_8888 bitmap, so the pixel is an ARGB int that can be
        // compared with the colour constants above.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(p.x, p.y);
    }

    static void locate(double[] at) throws Exception {
        // The main looper is first advanced six seconds so that delayed work already queued runs.
        // The fix is then stamped with the current elapsed realtime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at[0]);
        fix.setLongitude(at[1]);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        idle(100);
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so null is returned unless it is still
        // showing. dialogText and clickCallout then throw a NullPointerException.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the shown TextViews of a view tree, one a line. */
    static String text(View view) {
        // A hidden view adds nothing, and the loop also checks isShown, so its children are
        // skipped. A dialog with a title and an OK button gives "Title\nOK\n".
        String text = view.isShown() && view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    static String dialogText() {
        return text(dialog().getWindow().getDecorView());
    }

    /** The screen the last action started, with its extras. */
    static String started() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Consumes the next started intent, so each start is reported once; returns null when none
        // is pending. getShortClassName is relative to the package, hence the leading dot in
        // ".modules...".
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getExtras();
    }

    static void clickCallout() {
        // Clicking the callout's root layout acts as a tap on the callout.
        dialog().findViewById(R.id.layout_root).performClick();
    }

    @Test
    public void mainScreenMapShowsPinsAndOpensCallouts() throws Exception {
        // the marker names an icon the server never sent
        install("\"iconType\": \"pin_generic\"", "\"iconType\": \"pin_unknown\"");
        // On the main screen, the map is the fragment held in content_frame.
        Fragment map = open(MainActivity.class, new Intent()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The harbour shows the coast trail's downloaded icon. The marker names an icon that was
        // never sent, so it falls back to the theme's default pin.
        assertEquals(COAST_ICON, pixel(map, HARBOUR, 18));
        assertEquals(DEFAULT_PIN, pixel(map, MARKER, 18));

        tap(map, HARBOUR);
        // A place callout shows the name and visit count. The trail start shows the name and
        // length, and the marker shows its text with an OK button.
        assertEquals("Harbour Wall\n0 visits\n", dialogText());
        clickCallout();
        assertEquals(PLACE + "place-102}]", started());
        tap(map, CLIFFTOP);
        assertEquals("Coast Path\n3 km\n", dialogText());
        clickCallout();
        // Tapping the callout of a trail start opens the trail info screen with the trail id in
        // its extras.
        assertEquals(".modules.trails.TrailInfoActivity Bundle[{EXTRA_TRAIL_BUNDLE_ID=trail-coast}]", started());
        tap(map, MARKER);
        assertEquals("Lighthouse Viewpoint\nBest seen at sunset.\nOK\n", dialogText());
    }

    @Test
    public void iconFileThatIsNotAnImageGivesTheThemePin() throws Exception {
        install("\"iconType\": \"pin_generic\"", "\"iconType\": \"pin_broken\"");
        // The file is written where the icon is read from. Since it does not decode as an image,
        // the theme's default pin is drawn instead.
        File icon = new File(StorageManager.INSTANCE.getDir(app()), "PageBundles/pagemedia__/en/contents/images/pin_broken.png");
        Files.write(icon.toPath(), "not an image".getBytes());
        assertEquals(DEFAULT_PIN, pixel(open("wt://map"), MARKER, 18));
    }

    @Test
    public void filterByBadgeGroupOrRoutesThenShowAll() throws Exception {
        install("", "");
        // Turning off show_info_screen changes what a trail start's callout opens; this is checked
        // after the filter steps.
        Theme.getInstance().configureFromString(AssetReader.readFileAsString(app(), "app.json").replace("\"show_info_screen\": true", "\"show_info_screen\": false"));
        Fragment map = open("wt://map");
        shadowOf(map.getActivity()).clickMenuItem(R.id.action_filter);
        ListView list = ((AlertDialog) dialog()).getListView();
        // After item 1, the coast icon is gone at the harbour while the woodland icon shows at the
        // stream. Item 2 then removes the woodland pin.
        list.performItemClick(null, 1, 0);
        assertNotEquals(COAST_ICON, pixel(map, HARBOUR, 18));
        assertEquals(WOODLAND_ICON, pixel(map, STREAM, 18));

        shadowOf(map.getActivity()).clickMenuItem(R.id.action_filter);
        list.performItemClick(null, 2, 0);
        assertNotEquals(WOODLAND_ICON, pixel(map, STREAM, 18));
        // without the trail info screen, a route start opens the trail map
        tap(map, CLIFFTOP);
        clickCallout();
        // Opening the trail map also closes the callout.
        assertNull(dialog());
        assertEquals(".modules.mapping.OnlineMapActivity Bundle[{ROUTE_BUNDLE_ID_EXTRA=trail-coast}]", started());

        // The filter dialog's negative button brings every pin back.
        shadowOf(map.getActivity()).clickMenuItem(R.id.action_filter);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(COAST_ICON, pixel(map, HARBOUR, 18));
    }

    @Test
    public void mapButtonsAndMenuItems() throws Exception {
        install("", "");
        Fragment map = open("wt://map");
        Activity activity = map.getActivity();
        // With no fix yet, the compass button only shows a dialog. After locate, the same button
        // centres the camera on the fix.
        activity.findViewById(R.id.btn_compass).performClick();
        assertEquals("Your location cannot be found at the moment.\nOK\n", dialogText());
        locate(STREAM);
        activity.findViewById(R.id.btn_compass).performClick();
        assertEquals(STREAM[0], map(map).getCameraPosition().target.latitude, 1e-6);

        String types = "";
        // Four presses of the style button give map types 2, 0, 2 and then 1, which join as
        // "2021".
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.btn_changestyle).performClick();
            idle(300);
            types += map(map).getMapType();
            // offline tiles (copied from the assets) cover zooms 10-12; the overlay the coast
            if (i == 1) assertNotEquals(0xffe0e0e0, pixel(map, new double[]{50.68, -3.47}, 11));
            if (i == 2) assertNotEquals(0xff3a4a34, pixel(map, new double[]{50.6, -3.385}, 15));
        }
        assertEquals("2021", types);
        // The map key starts visible, and its menu item hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_key).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_show_map_key);
        assertEquals(View.GONE, activity.findViewById(R.id.map_key).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_toggle_markers);
        // Toggling markers shows a toast, and the marker's own icon colour is no longer drawn at
        // its point.
        assertEquals("Markers hidden", ShadowToast.getTextOfLatestToast());
        assertNotEquals(MARKER_ICON, pixel(map, MARKER, 18));
        activity.findViewById(R.id.btnLocationDebug).performClick();
        // The location debug screen is started without extras, which print as "null".
        assertEquals(".modules.mapping.LocationDebugActivity null", started());
    }

    @Test
    public void singlePlaceMapShowsThatPlaceAndMarkersOnly() throws Exception {
        install("", "");
        // Given a page id, the map centres on that place. It shows that place and the pin-only
        // marker, but not the cove, another place on the coast trail.
        Intent intent = new Intent(app(), OnlineMapActivity.class)
                .putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", "place-102");
        Fragment map = open(OnlineMapActivity.class, intent).getFragment();
        assertEquals(HARBOUR[0], map(map).getCameraPosition().target.latitude, 1e-6);
        assertEquals(COAST_ICON, pixel(map, HARBOUR, 18));
        assertEquals(MARKER_ICON, pixel(map, MARKER, 18));
        assertNotEquals(COAST_ICON, pixel(map, COVE, 18));
    }

    /** A wt: link starts the screen it names; one naming no screen starts nothing. */
    static void assertLinks(WebView web) {
        // The web view client handles each link directly; no page is loaded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wt://place/place-101");
        assertEquals(PLACE + "place-101}]", started());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wt://nowhere");
        assertNull(started());
    }

    /** Checks in at the waypoint from there; returns the page its dialog showed. */
    static String checkIn(Fragment map, double[] waypoint) throws Exception {
        // The fix is placed at the waypoint before the tap, so the distance text in the page reads
        // "approximately 0.0 miles".
        locate(waypoint);
        tap(map, waypoint);
        WebView web = dialog().findViewById(R.id.webview_details);
        dialog().findViewById(R.id.btn_checkin_place).performClick();
        idle(100);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void trailMapChecksInAtEachWaypointUntilComplete() throws Exception {
        install("", "");
        // the cove's waypoint is linked to no place
        edit(new File(StorageManager.INSTANCE.getDir(app()), "Trails/trail-coast/en/metadata.json"), ",\"2\":\"place-103\"", "");
        // The bundle cache is cleared so that the edited metadata is read again.
        LanbeTroBundleManager.clearCache();
        File rewards = new File(StorageManager.INSTANCE.getDir(app()), "Rewards/rewards/en/metadata.json");
        rewards.getParentFile().mkdirs();
        // A rewards file naming trail-coast is written, so completing the trail unlocks a reward.
        Files.write(rewards.toPath(), "{\"rewards\":[{\"trailId\":\"trail-coast\"}]}".getBytes());
        // The trail is started before the map opens, so waypoint check-ins count toward it.
        new TrailCompletionManager(app()).startTrail("trail-coast");
        // Logs are cleared, so the first Answers entry is the one logged when the trail map opens.
        ShadowLog.clear();
        Fragment map = open("wt://trail/trail-coast");
        assertEquals("Coast Path", map.getActivity().getTitle());
        assertEquals("logCustom: TrailViewed {ContentID=trail-coast}", ShadowLog.getLogsForTag("Answers").get(0).msg);
        // The unlinked cove waypoint gets its own pin colour, and its callout has no shown text.
        assertEquals(UNLINKED_PIN, pixel(map, COVE, 18));
        tap(map, COVE);
        assertEquals("", dialogText());

        tap(map, HARBOUR);
        WebView web = dialog().findViewById(R.id.webview_details);
        // No fix has been supplied yet, so the page says the distance cannot be estimated.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>The distance to this waypoint cannot be estimated.</p>"));
        assertEquals("Show place\n", dialogText());
        assertLinks(web);
        dialog().findViewById(R.id.btn_show_place).performClick();
        assertEquals(PLACE + "place-102}]", started());

        // Each linked waypoint turns from the waypoint pin to the completed pin once checked in.
        // After the second one, the dialog offers sharing and rewards.
        for (double[] waypoint : new double[][]{HARBOUR, CLIFFTOP}) {
            assertEquals(WAYPOINT_PIN, pixel(map, waypoint, 18));
            assertTrue(checkIn(map, waypoint).contains("<p>It is approximately 0.0 miles to this waypoint"));
            assertEquals(COMPLETED_PIN, pixel(map, waypoint, 18));
        }
        assertEquals("Check in\nWell done, you have completed the trail and unlocked a reward!\nShare\nSee my rewards\n", dialogText());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        // The positive button, See my rewards, opens the rewards screen without extras.
        assertEquals(".modules.rewards.RewardsActivity null", started());

        // hiding and showing pin-only markers on a trail map brings no trail start pins
        shadowOf(map.getActivity()).clickMenuItem(R.id.action_toggle_markers);
        shadowOf(map.getActivity()).clickMenuItem(R.id.action_toggle_markers);
        // The oak, start of the woodland trail, still shows the plain map colour, so no trail
        // start pin came back after the toggle.
        assertEquals(0xfff2efe9, pixel(map, OAK, 18));

        shadowOf(map.getActivity()).clickMenuItem(R.id.action_route_description);
        // The route description menu item starts an activity. That intent is then opened directly
        // to check its title, text and links.
        Activity description = open(RouteDescriptionActivity.class, shadowOf(app()).getNextStartedActivity());
        assertEquals("Coast Path", description.getTitle());
        WebView route = description.findViewById(R.id.route_description);
        assertTrue(shadowOf(route).getLastLoadDataWithBaseURL().data.contains("Keep to the path"));
        assertLinks(route);
    }

    @Test
    public void trailMapThemedToShowAllPlacesAndOpenWaypointPlaces() throws Exception {
        install("", "");
        // The theme is changed so that a trail map shows every place and waypoints open their
        // associated places.
        Theme.getInstance().configureFromString(AssetReader.readFileAsString(app(), "app.json")
                .replace("\"show_only_related_places_for_trail\": true", "\"show_only_related_places_for_trail\": false")
                .replace("\"waypoints_open_associated_places\": false", "\"waypoints_open_associated_places\": true"));
        edit(new File(StorageManager.INSTANCE.getDir(app()), "Trails/trail-coast/en/metadata.json"), ",\"2\":\"place-103\"", "");
        LanbeTroBundleManager.clearCache();
        Fragment map = open("wt://trail/trail-coast");
        // a place of the other trail, dimmed
        assertNotEquals(0xfff2efe9, pixel(map, STREAM, 18));
        // the cove's waypoint is linked to no place
        tap(map, COVE);
        // With waypoints opening places, a waypoint linked to no place opens nothing, not even a
        // callout.
        assertNull(dialog());
        tap(map, HARBOUR);
        // A linked waypoint shows its place's callout rather than the waypoint page.
        assertEquals("Harbour Wall\n0 visits\n", dialogText());
    }

    static String update(Activity debug) {
        // Each press recomputes the debug text. The shown text of the whole content view is
        // returned, one TextView per line.
        debug.findViewById(R.id.btnUpdate).performClick();
        return text(debug.findViewById(android.R.id.content));
    }

    @Test
    public void locationDebugShowsNearestPlaceAndWhetherItWouldTrigger() throws Exception {
        install("", "");
        Activity debug = open(LocationDebugActivity.class, new Intent());
        // With no fix, the first line says so and the three status lines below it are empty.
        assertEquals("No location set\n\n\n\nUpdate\n", update(debug));
        locate(new double[]{50.7572, -3.541});
        // Near the mill, the nearest place is within its trigger distance.
        String near = "Lat 50.7572 lon -3.541\nWater Mill, 13.173591m away\nThis place would trigger\n";
        assertEquals(near + "Should show notification\nUpdate\n", update(debug));
        PageBundle mill = LanbeTroBundleManager.getBundle(debug, "place-203", "PageBundles", "place", PageBundle.class);
        // Once a visit is recorded, the notification line changes to already triggered today.
        new CheckInManager(debug).trackUserVisitedPlace(mill);
        assertEquals(near + "Already triggered today 0s ago\nUpdate\n", update(debug));

        // at a pin-only marker, which the location service never triggers
        locate(MARKER);
        // The nearest listed place is 382 m away, beyond the 50 m trigger distance, so the last
        // status line is empty.
        assertEquals("Lat 50.6071 lon -3.3925\nSmugglers' Cove, 382.28516m away\nPlace too far away to trigger (trigger distance 50.0)\n\nUpdate\n", update(debug));
    }
}
