// Stand-in for the Fabric SDK (crash reporting/analytics service, not served): starts its kits once per process; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric sInstance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            for (Kit kit : kits) {
                Log.i("Fabric", "Starting " + kit.getClass().getSimpleName());
                kit.onStart(context.getApplicationContext());
            }
        }
        return sInstance;
    }
}
