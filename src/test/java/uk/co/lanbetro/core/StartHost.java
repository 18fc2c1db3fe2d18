/*
 * Drives the app headlessly under Robolectric to show the screen a user would reach first. It
 * builds a start intent and launches it, then keeps idling the main looper and launching each
 * explicitly targeted activity that the current screen or the application starts, until three
 * seconds pass with nothing new. For the last activity launched it reports the class and title,
 * the text of every shown TextView on it and on any showing dialog, and a PNG of its view tree.
 */
package uk.co.lanbetro.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the host that `./start` runs. It launches the launcher activity (or the screen of the
 * wt:// URL in -Dstart.url), follows the activities that get started until a screen waits for the
 * user, then prints that screen's title and visible text and writes its PNG under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    @Test
    public void start() throws Exception {
        Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        String url = System.getProperty("start.url", "");
        // An empty start.url means the launcher intent; any other value goes through the same link
        // mapping the app uses.
        Intent intent = url.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : IntentBuilderKt.buildIntentFromUrl(app, new URI(url));
        if (intent == null) throw new IllegalArgumentException("No screen for " + url);

        Activity activity = launch(intent);
        long quietSince = System.currentTimeMillis();
        // The three-second window restarts whenever a new screen is launched, so a chain such as
        // splash then onboarding is followed to its end.
        while (System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Starts made through the application context are recorded on the application's
            // shadow, not the activity's.
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            // An implicit intent has no component to instantiate; it is consumed here and skipped.
            if (next != null && next.getComponent() != null) {
                activity = launch(next);
                quietSince = System.currentTimeMillis();
            }
            // The pause gives background threads time to post work that the next idle then runs.
            Thread.sleep(50);
        }

        System.out.println("=== Screen: " + activity.getClass().getSimpleName() + " — " + activity.getTitle());
        View root = activity.getWindow().getDecorView().getRootView();
        printText(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog:");
            printText(dialog.getWindow().getDecorView());
        }
        // The file is named after the screen class, so a later run that ends on the same screen
        // overwrites it.
        File png = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        // The bitmap matches the laid-out root and is filled by drawing the tree, which renders
        // real pixels because of the native graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== PNG: " + png.getAbsolutePath());
    }

    /**
     * Instantiates the intent's component class and takes it through create, start and resume with
     * that intent; an intent without a component fails here.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void printText(View v) {
        // isShown is false for a hidden view or one under a hidden ancestor, so a hidden branch is
        // skipped whole.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printText(((ViewGroup) v).getChildAt(i));
        }
    }
}
