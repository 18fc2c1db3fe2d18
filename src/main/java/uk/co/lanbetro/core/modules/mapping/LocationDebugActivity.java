/*
 * Shows LocationDebugFragment as the screen's fragment and overrides usesLocation to return true
 * for this screen.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class LocationDebugActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new LocationDebugFragment();
    }

    @Override
    protected boolean usesLocation() {
        return true;
    }
}
