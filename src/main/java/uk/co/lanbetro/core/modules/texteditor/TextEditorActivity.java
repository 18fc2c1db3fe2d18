/*
 * Activity whose createFragment supplies a new TextEditorFragment for the BaseFragmentActivity
 * base to host.
 */
package uk.co.lanbetro.core.modules.texteditor;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class TextEditorActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new TextEditorFragment();
    }
}
