/*
 * Shows ExpertIntroFragment through BaseFragmentActivity, which gives it the intent extras as
 * arguments.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class ExpertIntroActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ExpertIntroFragment();
    }
}
