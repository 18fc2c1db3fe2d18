/*
 * Activity whose createFragment supplies a new TrailInfoFragment for the BaseFragmentActivity base
 * to host.
 */
package uk.co.lanbetro.core.modules.trails;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class TrailInfoActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new TrailInfoFragment();
    }
}
