/*
 * Activity whose createFragment supplies a new SettingsFragment for the BaseFragmentActivity base
 * to host.
 */
package uk.co.lanbetro.core.modules.settings;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class SettingsActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }
}
