/*
 * Sets up process-wide services when the app starts: logging, crash reporting, analytics,
 * language, theme, media library, beacons and push messaging. The order matters, because media
 * library and beacon setup read values from the theme, which is loaded from app.json just before
 * them. Also holds a static last known location shared across the app and a per-process flag that
 * records whether an update check has run.
 */
package uk.co.lanbetro.core.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.thefinestartist.Base;

import io.fabric.sdk.android.Fabric;

import net.gotev.uploadservice.UploadService;

import org.json.JSONException;

import trikita.log.Log;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.analytics.AnswersService;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.theme.Theme;

public class BaseApplication extends Application {

    /**
     * Public and static, so any code can write it; getLastLoc only reads it and returns null until
     * something sets it.
     */
    public static Location mLastKnownLocation = null;
    public static Location getLastLoc(){
        return mLastKnownLocation;
    }
    private boolean mIsUpdateCheckRun = false;
    @Override
    public void onCreate() {
        super.onCreate();

        Log.usePrinter(Log.ANDROID, false);
        Fabric.with(this, new Crashlytics());

        AnalyticsManager.INSTANCE.addService(new AnswersService());

        Base.initialize(this);

        // Remote WebView inspection only in debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        UploadService.NAMESPACE = "uk.co.lanbetro.mayflower";

        Localiser.INSTANCE.setupCurrentLanguageFromSystem(this);

        try {
            Theme.getInstance().configureFromFileInAssets(this, "app.json");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean mediaLibraryDisabled = Theme.getInstance().getBoolean("media_library_disabled");
        MediaLibrary.INSTANCE.setup(this, mediaLibraryDisabled);


        if (Theme.getInstance().getBoolean("modules.beacons.enabled")) {

            BeaconManager.INSTANCE.setup(getApplicationContext());
            BeaconManager.INSTANCE.updateAndStart();
        }

        try {
            FirebaseMessaging.getInstance().subscribeToTopic("main_channel");
        } catch (IllegalStateException e) {
            Log.w("This app not enabled for Firebase messaging");
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate runs, so that classes in secondary dex files can load on
        // devices without native multidex support.
        MultiDex.install(this);
    }

    public boolean isUpdateCheckRun() {
        return mIsUpdateCheckRun;
    }

    public void setUpdateCheckRun(boolean updateCheckRun) {
        mIsUpdateCheckRun = updateCheckRun;
    }
}
