/*
 * Builds the app settings screen from an XML preference resource, removes the entries that the
 * theme configuration or stored state switch off, and wires the remaining entries to handlers.
 * Value changes arrive at onPreferenceChange, which refreshes the matching summary and, for place
 * alerts, starts or stops the location service. Summaries are filled from the default
 * SharedPreferences in onCreate and again in onResume, using the same defaults the preferences are
 * given. The language and content-theme entries open their own selectors, and a language change
 * restarts the app from the splash screen.
 */
package uk.co.lanbetro.core.modules.settings;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import uk.co.lanbetro.core.LanbeTroConfiguration;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.ColourPickerPreference;
import uk.co.lanbetro.core.activities.SplashActivity;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.ContentThemeBundle;
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity;
import uk.co.lanbetro.core.modules.language.LanguageSelector;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.theme.Theme;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * onPreferenceChange matches these fields by reference. Entries removed from the screen are
     * still held here, so summary updates aimed at them still have an object to write to. The one
     * exception is languagePref, which is set to null.
     */
    private CheckBoxPreference alertAtPlaces;
    private ListPreference distancePref;
    private Preference languagePref;
    private Preference themePref;
    private ListPreference fontSizePref;
    private ColourPickerPreference fontColourPref;
    private ColourPickerPreference backgroundColourPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        PreferenceScreen screen = getPreferenceScreen();
        // Translation runs before any entry is removed, so every preference in the XML gets
        // translated.
        Localiser.INSTANCE.translatePreferenceScreen(screen);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // This entry only stays once the location-denied alert has been shown; tapping it runs
        // locationDeniedTapped.
        Preference locationDenied = screen.findPreference("location_denied");
        AppPreferences appPreferences = new AppPreferences(getContext());
        if (appPreferences.isLocationDeniedAlertShown()) {
            locationDenied.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    locationDeniedTapped();
                    // Returning false leaves the click unconsumed after the custom action has run.
                    return false;
                }
            });
        } else {
            screen.removePreference(locationDenied);
        }

        alertAtPlaces = (CheckBoxPreference) screen.findPreference(getString(R.string.pref_check_alert_at_places));
        // The alert switch stays if either location alerts or beacons are enabled in the theme.
        // Its stored value defaults to on, both here and in updateSummaries.
        if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") ||
                Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            alertAtPlaces.setDefaultValue(true);
            alertAtPlaces.setChecked(sharedPrefs.getBoolean(getString(R.string.pref_check_alert_at_places), true));
            alertAtPlaces.setOnPreferenceChangeListener(this);
        } else {
            // The alert entry sits inside the "app" group rather than directly on the screen, so
            // it has to be removed through that group. The same applies to the language entry and
            // to the "appearance" entries.
            PreferenceGroup app = (PreferenceGroup) findPreference("app");
            app.removePreference(alertAtPlaces);
        }

        themePref = screen.findPreference("theme");
        if (Theme.getInstance().getBoolean("modules.content_theme.enabled")) {
            themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showThemeSelector();
                    return false;
                }
            });
        } else {
            screen.removePreference(themePref);
        }

        distancePref = (ListPreference) screen.findPreference(getString(R.string.pref_distance_units));
        // Distance units are always shown, with "miles" as the default, matching the fallback used
        // in updateSummaries.
        distancePref.setDefaultValue("miles");
        distancePref.setOnPreferenceChangeListener(this);

        final LanguageSelector languageSelector = new LanguageSelector(getContext());
        languagePref = screen.findPreference("language");
        if (languageSelector.languageSelectorAvailable()) {
            languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showLanguageSelector();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        } else {
            PreferenceGroup app = (PreferenceGroup) findPreference("app");
            app.removePreference(languagePref);
            // Setting the field to null tells updateSummaries to skip the language summary.
            languagePref = null;
        }

        fontSizePref = (ListPreference) screen.findPreference(getString(R.string.pref_font_size));
        // Each appearance entry can be hidden by its own theme flag; entries that are kept get a
        // default and this fragment as their change listener.
        if (Theme.getInstance().getBoolean("modules.settings.hide_font_size")) {
            PreferenceGroup appearance = (PreferenceGroup) findPreference("appearance");
            appearance.removePreference(fontSizePref);
        } else {
            fontSizePref.setDefaultValue("medium");
            fontSizePref.setOnPreferenceChangeListener(this);
        }

        fontColourPref = (ColourPickerPreference) screen.findPreference(getString(R.string.pref_font_colour));
        if (Theme.getInstance().getBoolean("modules.settings.hide_font_color")) {
            PreferenceGroup appearance = (PreferenceGroup) findPreference("appearance");
            appearance.removePreference(fontColourPref);
        } else {
            fontColourPref.setDefaultValue(LanbeTroConfiguration.PREF_DEFAULT_FONT_COLOUR);
            fontColourPref.setOnPreferenceChangeListener(this);
        }

        backgroundColourPref = (ColourPickerPreference) screen.findPreference(getString(R.string.pref_background_colour));
        if (Theme.getInstance().getBoolean("modules.settings.hide_background_color")) {
            PreferenceGroup appearance = (PreferenceGroup) findPreference("appearance");
            appearance.removePreference(backgroundColourPref);
        } else {
            backgroundColourPref.setDefaultValue(LanbeTroConfiguration.PREF_DEFAULT_BACKGROUND_COLOUR);
            backgroundColourPref.setOnPreferenceChangeListener(this);
        }

        // This runs only after every field has been assigned and every entry set up, because the
        // summary methods write through those fields.
        updateSummaries();
    }

    /**
     * Clears the shown flag first. Then, if neither fine nor coarse location is reported as
     * denied, the activity's userDeniedAccessToLocation is called; otherwise the location helper
     * is disconnected and connected again. The host activity is cast to BaseActivity, so it must
     * be one.
     */
    private void locationDeniedTapped() {
        AppPreferences appPreferences = new AppPreferences(getContext());
        appPreferences.setLocationDeniedAlertShown(false);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED) {
            ((BaseActivity)getActivity()).userDeniedAccessToLocation();
        } else {
            ((BaseActivity)getActivity()).getLocationHelper().disconnect();
            ((BaseActivity)getActivity()).getLocationHelper().connect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set from the theme each time the view is created, before the superclass
        // builds the view.
        getActivity().setTitle(Theme.getInstance().getString("modules.settings.title"));
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        applyTheme();
        // The content theme is chosen on its own screen, so its summary is refreshed on return
        updateSummaries();
    }

    private void applyTheme() {
        Theme theme = Theme.getInstance();
        // The list view exists only once the view has been created, so theming happens in onResume
        // rather than in onCreate.
        theme.applyColorToView("general.ui_screen_background_color", getListView());
    }

    private void updateSummaries() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Update summary text to reflect current values
        boolean alertPrefEnabled = sharedPrefs.getBoolean(getString(R.string.pref_check_alert_at_places), true);
        updateAlertAtPlacesSummary(alertPrefEnabled);

        updateDistanceSummary(sharedPrefs.getString(getString(R.string.pref_distance_units), "miles"));

        updateFontSizeSummary(sharedPrefs.getString(getString(R.string.pref_font_size), "medium"));

        // Colours are stored as ints, and their defaults come from LanbeTroConfiguration, just as
        // for the pickers.
        updateFontColourSummary(sharedPrefs.getInt(getString(R.string.pref_font_colour),
                LanbeTroConfiguration.PREF_DEFAULT_FONT_COLOUR));
        updateBackgroundColourSummary(sharedPrefs.getInt(getString(R.string.pref_background_colour),
                LanbeTroConfiguration.PREF_DEFAULT_BACKGROUND_COLOUR));

        if (languagePref != null) {
            updateLanguageSummary();
        }

        // This repeats the check in onCreate, so the theme summary is only built when the theme
        // entry was kept.
        if (Theme.getInstance().getBoolean("modules.content_theme.enabled")) {
            updateThemeSummary();
        }
    }

    /**
     * The listener runs before the new value is stored, so summaries are built from newValue
     * rather than read back from SharedPreferences. Returning true in every case lets each change
     * be saved. Each cast matches its preference type: Boolean for the checkbox, String for the
     * lists and Integer for the colour pickers.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Named preferences
        if (preference == alertAtPlaces) {
            Boolean prefEnabled = (Boolean) newValue;
            updateAlertAtPlacesSummary(prefEnabled);
            Intent service = new Intent(getActivity(), LocationService.class);
            // Turning alerts on starts LocationService, and turning them off stops it.
            if (prefEnabled) {
                getActivity().startService(service);
            } else {
                getActivity().stopService(service);
            }
        } else if (preference == distancePref) {
            updateDistanceSummary((String) newValue);
        } else if (preference == fontSizePref) {
            updateFontSizeSummary((String) newValue);
        } else if (preference == fontColourPref) {
            updateFontColourSummary((Integer) newValue);
        } else if (preference == backgroundColourPref) {
            updateBackgroundColourSummary((Integer) newValue);
        }
        return true;
    }

    private void updateAlertAtPlacesSummary(boolean prefEnabled) {
        if (prefEnabled) {
            alertAtPlaces.setSummary(Localiser.INSTANCE.stringForIdentifier("setting_will_receive_notification"));
        } else {
            alertAtPlaces.setSummary(Localiser.INSTANCE.stringForIdentifier("setting_no_notifications_near_places"));
        }
    }

    private void updateDistanceSummary(String newValue) {
        // The localised template receives the raw stored value, such as "miles", rather than a
        // display label.
        distancePref.setSummary(String.format(Localiser.INSTANCE.stringForIdentifier("settings_distance_display"), newValue));
    }

    private void updateFontSizeSummary(String value) {
        fontSizePref.setSummary(String.format(Localiser.INSTANCE.stringForIdentifier("setting_use_font_size"), value));
    }

    private void updateFontColourSummary(int colour) {
        // ColourPickerPreference maps the int colour to a string resource id, which is then
        // resolved to text for the template.
        String text = getString(ColourPickerPreference.stringResourceForColour(colour));
        fontColourPref.setSummary(String.format(Localiser.INSTANCE.stringForIdentifier("setting_font_colour"), text));
    }

    private void updateBackgroundColourSummary(int colour) {
        String text = getString(ColourPickerPreference.stringResourceForColour(colour));
        backgroundColourPref.setSummary(String.format(Localiser.INSTANCE.stringForIdentifier("setting_background_colour"), text));
    }

    /**
     * Looks up the current language id in the theme's id list and shows the name at the same
     * position in the name list. For example, ids ["en", "cy"] with current "cy" give index 1,
     * while an unknown id gives -1, which falls back to index 0, the first name.
     */
    private void updateLanguageSummary() {
        LanguageSelector languageSelector = new LanguageSelector(getContext());
        String currentLanguage = languageSelector.getCurrentLanguage();
        List<String> languageIds = Theme.getInstance().getList("modules.language_selector.language_ids", String.class);
        int index = languageIds.indexOf(currentLanguage);
        if (index == -1) {
            index = 0;
        }
        List<String> names = Theme.getInstance().getList("modules.language_selector.language_names", String.class);
        // The two theme lists are read as parallel, so entry i of the names is the display name
        // for id i.
        String languageName = names.get(index);
        languagePref.setSummary(String.format(Localiser.INSTANCE.stringForIdentifier("pref_language_summary"), languageName));
    }

    private void updateThemeSummary() {
        // Loads every content theme bundle and finds the one whose id equals the selected id. If
        // none matches, the title stays blank and that is what the summary shows.
        ArrayList<ContentThemeBundle> contentThemeBundles = LanbeTroBundleManager.getBundles(getContext(),
                ContentThemeBundle.Companion.getCONTAINER(), ContentThemeBundle.Companion.getTYPE(),
                ContentThemeBundle.class);
        String selectedContentThemeId = LanbeTroBundleManager.getSelectedContentThemeId(getContext());
        String selectedContentThemeTitle = "";
        for (ContentThemeBundle contentThemeBundle : contentThemeBundles) {
            if (contentThemeBundle.getBundleId().equals(selectedContentThemeId)) {
                selectedContentThemeTitle = contentThemeBundle.getTitle();
                break;
            }
        }
        themePref.setSummary(String.format(Localiser.INSTANCE.stringForIdentifier("pref_theme_summary"), selectedContentThemeTitle));
    }

    private void showLanguageSelector() {
        final LanguageSelector languageSelector = new LanguageSelector(getContext());
        final String currentLanguage = languageSelector.getCurrentLanguage();
        // The callback compares the language with the one captured before the selector opened, to
        // decide between a full restart and a summary refresh.
        languageSelector.presentUi(getActivity(), new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (!currentLanguage.equals(languageSelector.getCurrentLanguage())) {
                    // Need to restart to update UI languages
                    Intent intent = new Intent(getActivity(), SplashActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the existing task, so no activity still
                    // showing the old language's strings remains behind the splash screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    // Refresh the language summary
                    updateLanguageSummary();
                }
                return null;
            }
        });
    }

    private void showThemeSelector() {
        Intent intent = new Intent(getContext(), ContentThemeSelectorActivity.class);
        startActivity(intent);
    }

}
