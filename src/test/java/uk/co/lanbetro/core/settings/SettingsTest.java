/*
 * Tests the settings screen. Each change is stored and reflected in its summary, entries disappear
 * when the theme turns their features off, a location-denied entry appears after the denial alert,
 * the chosen content theme shows in the summary, and choosing another language restarts the app in
 * it. open() builds a new SettingsActivity and keeps its fragment. pref() looks up an entry by
 * string resource id or by literal key. tap() clicks the entry's list row and, if asked, a row of
 * the dialog it opens, draining the main looper after each step. Because the helpers read the
 * current fragment, tests call open() again when a change is only seen on a new screen.
 */
package uk.co.lanbetro.core.settings;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import uk.co.lanbetro.core.activities.SplashActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity;
import uk.co.lanbetro.core.modules.settings.SettingsActivity;
import uk.co.lanbetro.core.modules.settings.SettingsFragment;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.R.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> mSettings;
    private SettingsFragment mFragment;

    private void open() {
        mSettings = Robolectric.buildActivity(SettingsActivity.class).setup();
        mFragment = (SettingsFragment) mSettings.get().getFragment();
    }

    private Preference pref(Object key) {
        // An Integer key is a string resource id and is resolved to its text. Any other key is
        // cast to String.
        return mFragment.findPreference(key instanceof Integer ? mApp.getString((Integer) key) : (String) key);
    }

    /** Taps the entry's row, then picks a row of the dialog it opened, if any. */
    private Preference tap(Object key, int... row) {
        ListView list = mFragment.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity against the fragment's Preference object, and pref(key)
            // is looked up again on each pass.
            if (list.getItemAtPosition(i) == pref(key)) list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (row.length > 0) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                    : ((android.app.AlertDialog) dialog).getListView()).performItemClick(null, row[0], row[0]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The entry is looked up again after the dialog closes, so its updated summary is
        // returned.
        return pref(key);
    }

    @Test
    public void changesAreStoredAndFollowedBySummaries() {
        open();
        // The first tap turns alerts off: the summary changes and LocationService is stopped. The
        // second tap turns them back on and starts the service.
        assertEquals("You will not be alerted near places", tap(string.pref_check_alert_at_places).getSummary());
        assertEquals(LocationService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        tap(string.pref_check_alert_at_places);
        assertEquals(LocationService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        // Row 1 of the units dialog chooses kilometres.
        assertEquals("Distances are shown in km", tap(string.pref_distance_units, 1).getSummary());
        // as the map callouts and place lists show distances
        assertEquals("1.6 km", PageBundle.formatDistance(mApp, 1609.344));

        assertEquals("Text colour: Yellow", tap(string.pref_font_colour, 2).getSummary());
        // Row 2 of the colour dialog stores Color.YELLOW as an int under the font colour key.
        assertEquals(Color.YELLOW, PreferenceManager.getDefaultSharedPreferences(mApp).getInt(mApp.getString(string.pref_font_colour), 0));
    }

    @Test
    public void entriesTheThemeTurnsOffAreRemoved() throws Exception {
        // beacons, location alerts and content themes off; one language; appearance entries hidden
        Theme.getInstance().configureFromString(AssetReader.readFileAsString(mApp, "app.json")
                .replace("\"enabled\": true", "\"enabled\": false")
                .replaceAll("(\"hide_(font|background)_\\w+\"): false", "$1: true")
                .replace("[\"en\", \"fr\"]", "[\"en\"]"));
        // The screen is opened only after the theme is reloaded from the edited app.json.
        open();
        for (Object key : new Object[]{string.pref_check_alert_at_places, string.pref_font_size,
                string.pref_font_colour, string.pref_background_colour, "language", "theme"}) {
            assertNull(pref(key));
        }
        // Distance units is not tied to any of the flags switched off above, so it stays.
        assertNotNull(pref(string.pref_distance_units));
    }

    @Test
    public void locationDeniedEntryAppearsAfterTheAlertAndAsksAgain() {
        open();
        assertNull(pref("location_denied"));
        // The denial is recorded first, and the entry is checked on a screen opened afterwards.
        mSettings.get().userDeniedAccessToLocation();
        open();
        tap("location_denied");
        // Tapping the entry clears the "alert shown" flag and requests fine location again.
        assertFalse(new AppPreferences(mApp).isLocationDeniedAlertShown());
        assertEquals("android.permission.ACCESS_FINE_LOCATION",
                shadowOf(mSettings.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void chosenContentThemeIsShownInTheSummary() throws Exception {
        // the last is of another type: not listed
        for (String b : new String[]{"family,Family day out,contenttheme", "history,History walk,contenttheme", "notes,Notes,page"}) {
            // Each record is "id,title,type", written as metadata.json under
            // ContentThemes/<id>/en.
            String[] f = b.split(",");
            File dir = new File(StorageManager.INSTANCE.getDir(mApp), "ContentThemes/" + f[0] + "/en");
            dir.mkdirs();
            Files.write(new File(dir, "metadata.json").toPath(), new JSONObject().put("title", f[1]).put("type", f[2]).toString().getBytes());
        }
        // The bundle cache is cleared so the bundles just written are read.
        LanbeTroBundleManager.clearCache();
        open();
        tap("theme");
        Intent intent = shadowOf(mSettings.get()).getNextStartedActivity();
        assertEquals(ContentThemeSelectorActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(ContentThemeSelectorActivity.class, intent).setup().get().findViewById(id.list);
        // Only the two bundles of type contenttheme are listed.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        // The settings screen goes through stop, restart and resume, as it would on returning from
        // the selector, before its summary is read.
        mSettings.pause().stop().restart().start().resume();
        assertEquals("Current theme: History walk", pref("theme").getSummary());
    }

    @Test
    public void anotherLanguageRestartsTheAppInItWithDownloadedStringsFirst() throws Exception {
        // a non-string value is not written
        Localiser.INSTANCE.updateLocalisationData(mApp,
                new JSONObject().put("SettingsTitle", "Paramètres \"app\"").put("pref_language_title", 3)
                        .put("pref_language_summary", "Langue actuelle :\n%s"), "fr");
        open();
        // Row 0 is the current language, English, so nothing is restarted.
        tap("language", 0);
        assertNull(shadowOf(mSettings.get()).getNextStartedActivity());
        assertEquals("Current language: English", pref("language").getSummary());

        tap("language", 1);
        // Choosing French restarts the app at SplashActivity.
        Intent restart = shadowOf(mSettings.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Masking tests only the clear-task flag and ignores any other flags set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        open();
        // The title comes from the downloaded French strings, and the embedded quotes are kept.
        assertEquals("Paramètres \"app\"", mSettings.get().getTitle());
        // "Langue" does not come from the downloaded data, whose value for this key was a number.
        assertEquals("Langue", pref("language").getTitle());
        // The downloaded summary format has its %s filled with the language's own name.
        assertEquals("Langue actuelle :\nFrançais", pref("language").getSummary());
    }
}
