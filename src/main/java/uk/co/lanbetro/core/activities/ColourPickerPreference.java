/*
 * A settings preference that stores a colour as an int and lets the user pick one from a fixed
 * palette in a single-choice dialog. The palette and its label strings are parallel arrays, used
 * both to fill the dialog and, through the static lookup, to name a stored colour elsewhere. The
 * default from XML or setDefaultValue is persisted on first use and is the fallback whenever
 * nothing is stored.
 */
package uk.co.lanbetro.core.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

import uk.co.lanbetro.core.R;

/**
 * Picks one of a fixed set of colours and persists it as an int.
 */
public class ColourPickerPreference extends Preference {

    /**
     * COLOURS and NAMES are parallel, so index i of one names index i of the other and both must
     * change together.
     */
    private static final int[] COLOURS = {Color.BLACK, Color.WHITE, Color.YELLOW, 0xFFFFFDD0, 0xFF000080};
    private static final int[] NAMES = {R.string.colour_black, R.string.colour_white, R.string.colour_yellow,
            R.string.colour_cream, R.string.colour_navy};

    private int mDefaultColour = Color.BLACK;

    public ColourPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Matching is exact on the ARGB int, so any value outside the palette, including a palette
     * colour with another alpha, yields colour_other.
     */
    public static int stringResourceForColour(int colour) {
        for (int i = 0; i < COLOURS.length; i++) {
            if (COLOURS[i] == colour) {
                return NAMES[i];
            }
        }
        return R.string.colour_other;
    }

    // Kept so the dialog can check the default while nothing is persisted yet.
    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // defaultValue must be a non-null Integer, or the unboxing cast throws.
        mDefaultColour = (Integer) defaultValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, with black when the attribute holds no value.
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue) {
            // With nothing persisted yet, the default is stored once so later reads find it; a
            // restored value is left untouched.
            persistInt((Integer) defaultValue);
        }
    }

    @Override
    protected void onClick() {
        int current = getPersistedInt(mDefaultColour);
        // Stays -1 when the stored colour is not in the palette, so the dialog opens with no row
        // checked.
        int checked = -1;
        CharSequence[] names = new CharSequence[COLOURS.length];
        for (int i = 0; i < COLOURS.length; i++) {
            names[i] = getContext().getString(NAMES[i]);
            if (COLOURS[i] == current) {
                checked = i;
            }
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Integer colour = COLOURS[which];
                        // The change listener may veto the pick; then nothing is stored, but the
                        // dialog still closes.
                        if (callChangeListener(colour)) {
                            persistInt(colour);
                            notifyChanged();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
