/*
 * Default font and background colours, black on white, as shared int constants.
 */
package uk.co.lanbetro.core;

import android.graphics.Color;

public class LanbeTroConfiguration {
    public static final int PREF_DEFAULT_FONT_COLOUR = Color.BLACK;
    public static final int PREF_DEFAULT_BACKGROUND_COLOUR = Color.WHITE;
}
