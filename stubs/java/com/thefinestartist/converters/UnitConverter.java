// Stand-in for the FinestWebView/utils library (not served): dp to pixel conversion with the display density of Base's context.
package com.thefinestartist.converters;

import com.thefinestartist.Base;

public class UnitConverter {
    public static int dpToPx(int dp) {
        return Math.round(dp * Base.getContext().getResources().getDisplayMetrics().density);
    }
}
