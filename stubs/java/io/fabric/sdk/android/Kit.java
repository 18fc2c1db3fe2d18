// Stand-in for the Fabric SDK (crash reporting/analytics service, not served): a service started by Fabric.with.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
