/*
 * Supplies a new ContentThemeSelectorFragment as this screen's fragment through its base
 * activity's createFragment hook.
 */
package uk.co.lanbetro.core.modules.contentthemes;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class ContentThemeSelectorActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ContentThemeSelectorFragment();
    }
}
