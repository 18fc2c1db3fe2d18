/*
 * Supplies a new OnboardingFragment as this screen's fragment through the base createFragment
 * hook.
 */
package uk.co.lanbetro.core.modules.onboarding;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class OnboardingActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new OnboardingFragment();
    }
}
