package uk.co.lanbetro.core.modules;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.activities.base.BaseActivity;

/**
 * Hosts one fragment in android.R.id.content, with the intent extras as its arguments.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            if (fragment.getArguments() == null) {
                fragment.setArguments(getIntent().getExtras());
            }
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    // Requests the fragment started itself carry its index in the high 16 bits and reach it
    // through super; those started through the activity are passed on here.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) == 0) {
            getFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if ((requestCode & 0xffff0000) == 0) {
            getFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Sends BROADCAST_PERMISSION_CHANGED
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
