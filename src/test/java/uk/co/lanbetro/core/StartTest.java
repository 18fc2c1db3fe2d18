/*
 * Checks where a cold start lands and that process set-up has loaded the theme and its strings.
 * Each launch test starts the splash screen with a launcher intent and reads the class of the
 * first activity it starts. A stored last-updated date is what separates a fresh install from one
 * with content.
 */
package uk.co.lanbetro.core;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import uk.co.lanbetro.core.activities.SplashActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.theme.Theme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static String launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // If the splash starts nothing, getNextStartedActivity returns null and the test fails
        // with an exception rather than an assertion.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void freshInstallStartsOnOnboarding() {
        assertEquals(OnboardingActivity.class.getName(), launch());
    }

    @Test
    public void installedContentStartsOnTheMainScreen() {
        new AppPreferences(RuntimeEnvironment.getApplication()).setLastUpdatedOnServer(new Date(1000));
        assertEquals(MainActivity.class.getName(), launch());
    }

    /** The theme's {$KEY$} texts come out translated: strings and theme were both set up. */
    @Test
    public void processSetUpLoadsThemeAndStrings() {
        assertEquals("Settings", Theme.getInstance().getString("modules.settings.title"));
    }
}
