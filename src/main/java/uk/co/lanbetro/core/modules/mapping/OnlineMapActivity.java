/*
 * Shows OnlineMapFragment as the screen's fragment and overrides usesLocation to return true for
 * this screen.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class OnlineMapActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new OnlineMapFragment();
    }

    @Override
    protected boolean usesLocation() {
        return true;
    }
}
