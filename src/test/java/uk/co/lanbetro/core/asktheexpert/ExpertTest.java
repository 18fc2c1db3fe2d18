/*
 * Exercises the ask-the-expert flow: the privacy consent before the form, the question editor, the
 * email chooser, and the photo and camera-permission paths. Each test launches screens through
 * Robolectric, clicks views and then reads what the screen started, the dialog it showed or the
 * toast it raised. Results of started activities are fed back by hand with receiveResult.
 * Permission requests appear as started intents carrying the permission names, which
 * answerPermission answers, and offer() installs outside handlers so that gallery and camera
 * intents resolve.
 */
package uk.co.lanbetro.core.asktheexpert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.asktheexpert.ExpertAskQuestionActivity;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpertTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** FileProvider keeps its roots for the process, but each test has its own files folder. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The cache is a private static field, so it is reached by reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void consentIsAskedOnceBeforeTheForm() throws Exception {
        // The intro button shows the consent dialog, carrying the theme's privacy message.
        Activity intro = launch(IntentBuilderKt.buildIntentFromUrl(mApp, new URI("wt://expert")));
        AlertDialog consent = ask(intro);
        assertEquals(Theme.getInstance().getString("modules.ask_expert.privacy_message"), shadowOf(consent).getMessage());
        // Neutral opens the privacy page: the started intent carries the theme's privacy URL as
        // its url extra.
        press(consent.getButton(BUTTON_NEUTRAL));
        assertEquals(Theme.getInstance().getString("modules.ask_expert.privacy_url"),
                shadowOf(intro).getNextStartedActivity().getStringExtra("url"));
        // Declining starts nothing, and the next tap asks again.
        press(ask(intro).getButton(BUTTON_NEGATIVE));
        assertNull(shadowOf(intro).getNextStartedActivity());
        consent = ask(intro);
        press(consent.getButton(BUTTON_POSITIVE));
        assertForm(intro);

        // A new intro screen with the same intent: its tap must open the form with no new dialog,
        // so the latest dialog is still the one accepted above.
        Activity again = launch(intro.getIntent());
        again.findViewById(R.id.button).performClick();
        assertSame(consent, ShadowAlertDialog.getLatestAlertDialog());
        assertForm(again);
    }

    @Test
    public void withoutPrivacyMessageTheFormOpensAtOnce() throws Exception {
        // Renaming the key leaves the theme without a privacy message, and without one the button
        // opens the form directly.
        Theme.getInstance().configureFromString(AssetReader.readFileAsString(mApp, "app.json")
                .replace("\"privacy_message\"", "\"unused\""));
        Activity intro = launch(IntentBuilderKt.buildIntentFromUrl(mApp, new URI("wt://expert")));
        intro.findViewById(R.id.button).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertForm(intro);
    }

    @Test
    public void questionAndPhotoGoToTheEmailChooser() throws Exception {
        Activity form = launch(new Intent(mApp, ExpertAskQuestionActivity.class));
        // With no question written yet, the email button only shows a prompt.
        form.findViewById(R.id.emailButton).performClick();
        assertEquals("Please write your question first.", dialogMessage());
        // A blank question is not kept, and the field falls back to its placeholder.
        assertEquals("Tap here to write your question", edit(form, "  "));
        assertEquals("What bird is this?", edit(form, "What bird is this?"));
        form.findViewById(R.id.emailButton).performClick();
        assertEquals("Send your question without a photo?", dialogMessage());
        // Confirming a send without a photo starts a chooser, with the email intent inside it as
        // EXTRA_INTENT.
        press(dialogButton(BUTTON_POSITIVE));
        Intent send = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"expert@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("A question for the expert", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My question:\n\nWhat bird is this?", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Once the permission is granted, the dialog's negative choice starts the gallery request,
        // which is answered below with a content URI.
        offer(new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*"));
        form.findViewById(R.id.photoButton).performClick();
        answerPermission(form, true);
        press(dialogButton(BUTTON_NEGATIVE));
        Uri photo = Uri.parse("content://gallery/photo.jpg");
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        // The label changes once a photo is attached, and the next send carries the photo as
        // EXTRA_STREAM.
        assertEquals("Retake photo", ((Button) form.findViewById(R.id.photoButton)).getText().toString());
        form.findViewById(R.id.emailButton).performClick();
        send = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void photoAsksForTheCameraPermissionFirst() throws Exception {
        Activity form = launch(new Intent(mApp, ExpertAskQuestionActivity.class));
        // an interrupted request answers with no results: nothing happens
        form.findViewById(R.id.photoButton).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.photoButton).performClick();
        // A denied answer raises the not-granted toast.
        answerPermission(form, false);
        assertEquals("Camera permission was not granted.", ShadowToast.getTextOfLatestToast());

        // With the rationale flag set, the tap first explains in a dialog, and only its positive
        // button sends the request.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        form.findViewById(R.id.photoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The camera is needed to take a photo for your question.", dialogMessage());
        press(dialogButton(BUTTON_POSITIVE));
        answerPermission(form, true);
        // A camera handler is installed before the choice so that the capture intent resolves when
        // the positive choice starts it.
        offer(new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        press(dialogButton(BUTTON_POSITIVE));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(form).getNextStartedActivity().getAction());
    }

    /**
     * The request is a started intent listing the permission names; the reply lists them again
     * with 0 for granted or -1 for denied, PackageManager's values. Granting on the application
     * first keeps later permission checks consistent with the reply.
     */
    private void answerPermission(Activity form, boolean grant) {
        Intent request = shadowOf(form).getNextStartedActivity();
        assertArrayEquals(CAMERA, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        if (grant) shadowOf(mApp).grantPermissions(CAMERA);
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", CAMERA)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? 0 : -1}));
    }

    /** Installs an app that handles the filter's intents. */
    private void offer(IntentFilter filter) throws Exception {
        // The name comes from the filter's first action, such as
        // other.android.intent.action.GET_CONTENT, so each filter gets its own activity.
        ComponentName app = new ComponentName("other", "other." + filter.getAction(0));
        // Implicit starts only match filters that have the default category, so it is added before
        // registering.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Opens the question editor from the form, types the text, presses done and passes the
     * editor's result back to the form by hand, then returns what the question field shows.
     */
    private static String edit(Activity form, String text) throws Exception {
        form.findViewById(R.id.question).performClick();
        Intent request = shadowOf(form).getNextStartedActivity();
        Activity editor = launch(request);
        ((EditText) editor.findViewById(R.id.edtText)).setText(text);
        editor.findViewById(R.id.btnDone).performClick();
        shadowOf(form).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        return ((TextView) form.findViewById(R.id.question)).getText().toString();
    }

    private static Activity launch(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Returns the latest framework alert dialog, which is still one from an earlier tap if this
     * tap showed none.
     */
    private static AlertDialog ask(Activity intro) {
        intro.findViewById(R.id.button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertForm(Activity intro) {
        assertEquals(ExpertAskQuestionActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    private static void press(Button button) {
        button.performClick();
        // Idling runs the work posted by the click before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // Reads the message view of whichever dialog was shown last, of either dialog class.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static Button dialogButton(int which) {
        // Casts to the support-library AlertDialog, so the cast fails if the latest dialog is of
        // another class.
        return ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }
}
