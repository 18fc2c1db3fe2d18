/*
 * Tests the quiz screen on a quiz written into storage as metadata.json. They cover answering with
 * the option buttons, keeping progress across recreation and reopening, the info dialog, the
 * overview list of per-question states, and the result dialogs. The helpers find and click views
 * by visible text on the screen or in the latest dialog, tap overview rows with synthetic touch
 * events, and check row states. Each helper that acts drains the main looper before the next
 * assertion. The second test opens a quiz id with no files and expects an empty overview.
 */
package uk.co.lanbetro.core.quiz;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.quiz.QuizActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    // The third question has a fifth option, which the four-button screen drops.
    static final String QUIZ = "{'title':'Harbour','info':'About it.','allCorrectBody':'All right!',"
            + "'overviewInstructions':'Tap a question.','questions':[{'text':'Q1','options':['a','b','c','d'],'correct':1},"
            + "{'text':'Q2','options':['e','f','g'],'correct':0},{'text':'Q3','options':['h','i','j','k','l'],'correct':2},"
            + "{'text':'Q4','options':['m','n'],'correct':1}]}";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void answersLeadToTheOverviewAndSurviveReopening() throws Exception {
        // The quiz lives under the storage directory at Quizzes/<id>/<language>. The id quiz-1
        // matches the URL that open() uses.
        File dir = new File(StorageManager.INSTANCE.getDir(mApp), "Quizzes/quiz-1/en");
        dir.mkdirs();
        Files.write(new File(dir, "metadata.json").toPath(), QUIZ.getBytes("UTF-8"));
        ActivityController<QuizActivity> quiz = open();
        Activity a = quiz.get();
        assertEquals("Q1", text(a, R.id.txtQuestion));
        // Q1 has four options, so the fourth button shows 'd'.
        assertEquals("d", text(a, R.id.btnQuestion4));
        click(a, "b");
        assertEquals("Q2", text(a, R.id.txtQuestion));
        // Q2 has only three options, so the fourth button is hidden.
        assertFalse(a.findViewById(R.id.btnQuestion4).isShown());
        click(a, "f");
        assertEquals("k", text(a, R.id.btnQuestion4));
        // rotation: the retained question gets new buttons
        a = quiz.recreate().get();
        // After recreation the screen still shows Q3, with 'h' on its first button.
        assertEquals("h", text(a, R.id.btnQuestion1));

        // The first activity is fully destroyed before a new one opens, so resuming at Q3 shows
        // that progress outlives the activity instance.
        quiz.pause().stop().destroy();
        a = open().get();
        assertEquals("Q3", text(a, R.id.txtQuestion));
        click(a, "Info");
        assertEquals("About it.", dialogMessage());
        click(a, "Overview");
        assertEquals("Tap a question.", text(a, R.id.txtTopText));
        // Q1 was answered 'b' (index 1, correct). Q2 was answered 'f' (index 1 against correct 0,
        // wrong). Q3 and Q4 were not answered.
        assertRows(a, "Correct", "Wrong", "Not answered", "Not answered");

        // Reopening Q1 and answering it moves on to Q3, the next unanswered question, and passes
        // over Q2, which was answered wrongly.
        tapRow(a, 0);
        click(a, "b");
        assertEquals("Q3", text(a, R.id.txtQuestion));
        // 'j' is index 2, correct for Q3, and 'n' is index 1, correct for Q4. The dialog still
        // reports a wrong answer because Q2 is unchanged.
        click(a, "j");
        click(a, "n");
        assertEquals("Some answers were wrong. Have another go!", dialogMessage());
        click(a, "OK");
        assertRows(a, "Correct", "Wrong", "Correct", "Correct");

        tapRow(a, 1);
        // 'e' is Q2's index 0, the correct one, so every row is now correct.
        click(a, "e");
        assertEquals("You answered every question correctly!", dialogMessage());
        click(a, "OK");
        TextView top = a.findViewById(R.id.txtTopText);
        assertEquals("All right!", top.getText().toString());
        assertEquals(Theme.getInstance().getColor("modules.quiz.all_questions_correct_color"), top.getCurrentTextColor());
        // Back from the overview finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void overviewOfAQuizNotInStorageIsEmpty() throws Exception {
        Activity a = Robolectric.buildActivity(QuizActivity.class,
                IntentBuilderKt.buildIntentFromUrl(mApp, new URI("wt://quiz/quiz-gone"))).setup().get();
        click(a, "Overview");
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.rcvQuestionList)).getChildCount());
    }

    private ActivityController<QuizActivity> open() throws Exception {
        // The controller is returned rather than the activity, so the test can recreate and
        // destroy it.
        return Robolectric.buildActivity(QuizActivity.class,
                IntentBuilderKt.buildIntentFromUrl(mApp, new URI("wt://quiz/quiz-1"))).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the shown view with this text, on the screen or in the latest dialog. */
    private static void click(Activity a, String text) {
        // The screen's views are searched first. The latest dialog is searched only if nothing
        // shown on the screen matches.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(text, find(a.getWindow().getDecorView(), text) || find(d.getWindow().getDecorView(), text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean find(View v, String text) {
        // The search is depth-first for a shown TextView, which includes buttons, with exactly
        // this text. performClick returns false when no click listener is set, and in that case
        // the search goes on.
        if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (find(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void tapRow(Activity a, int row) {
        RecyclerView list = a.findViewById(R.id.rcvQuestionList);
        View v = list.getChildAt(row);
        // A down and an up at the same moment and the same point, 10 px from the left and 10 px
        // below the row's top, make a tap on that row.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, v.getTop() + 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, v.getTop() + 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRows(Activity a, String... states) {
        RecyclerView list = a.findViewById(R.id.rcvQuestionList);
        // The number of rows must equal the number of expected states before each row's state
        // label is compared.
        assertEquals(states.length, list.getChildCount());
        for (int i = 0; i < states.length; i++) {
            assertEquals(states[i], ((TextView) list.getChildAt(i).findViewById(R.id.txtQuizRowState)).getText().toString());
        }
    }
}
