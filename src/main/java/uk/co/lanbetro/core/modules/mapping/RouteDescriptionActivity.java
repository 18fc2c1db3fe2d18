/*
 * Supplies a new RouteDescriptionFragment as this screen's fragment through the base
 * createFragment hook.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class RouteDescriptionActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new RouteDescriptionFragment();
    }
}
