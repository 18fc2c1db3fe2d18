// Stand-in for the FinestWebView/utils library (not served): holds the application context its helpers use.
package com.thefinestartist;

import android.content.Context;

public class Base {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
