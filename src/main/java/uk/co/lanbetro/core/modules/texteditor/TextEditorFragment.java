/*
 * setupContentLayout fills the layout's text field from the EXTRA_TEXT argument and themes the
 * Done button. Done hands the current text back through returnResult, keyed again by EXTRA_TEXT,
 * so callers send and read the text under one key.
 */
package uk.co.lanbetro.core.modules.texteditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Edits a text and returns it with RESULT_OK. EXTRA_HIDE_COLOR is accepted for callers; this
 * editor offers no colour choice.
 */
public class TextEditorFragment extends BaseFragment {
    public static final String EXTRA_TEXT = "EXTRA_TEXT";
    public static final String EXTRA_HIDE_COLOR = "EXTRA_HIDE_COLOR";

    @Override
    public int getContentLayout() {
        return R.layout.fragment_text_editor;
    }

    @Override
    public void setupContentLayout(View v, Bundle savedInstance) {
        final EditText editText = (EditText) v.findViewById(R.id.edtText);
        // Only on first creation; after recreation the EditText restores what the user typed,
        // which resetting here would overwrite.
        if (savedInstance == null) {
            // A missing argument gives an empty field.
            editText.setText(getArgumentString(EXTRA_TEXT, ""));
        }
        Button doneButton = (Button) v.findViewById(R.id.btnDone);
        Theme.getInstance().themeButton(doneButton, null);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read at the moment Done is pressed, so every edit up to then is
                // returned.
                returnResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_TEXT, editText.getText().toString()));
            }
        });
    }
}
