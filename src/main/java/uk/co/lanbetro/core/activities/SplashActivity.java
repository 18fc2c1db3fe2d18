/*
 * Launch screen with no view of its own: it opens the first real screen and finishes, so Back does
 * not return here.
 */
package uk.co.lanbetro.core.activities;

import android.content.Intent;
import android.os.Bundle;

import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;

/**
 * Launcher: onboarding until content has been installed once, the main screen after that.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A last-updated time of zero milliseconds means no content update has been recorded,
        // which sends the user to onboarding.
        boolean contentInstalled = new AppPreferences(this).getLastUpdatedOnServer().getTime() != 0;
        startActivity(new Intent(this, contentInstalled ? MainActivity.class : OnboardingActivity.class));
        finish();
    }
}
