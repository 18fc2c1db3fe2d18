package uk.co.lanbetro.core.analytics;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestContent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.quiz.QuizActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<AnalyticsEvent> mEvents = new ArrayList<>();

    @Before
    public void addService() {
        // Every event passed to this service is appended to mEvents.
        AnalyticsManager.INSTANCE.addService(mEvents::add);
    }

    @Test
    public void trailMapLogsTrailViewedToEveryService() throws Exception {
        TestContent content = new TestContent(mApp);
        content.update();
        content.stop();
        // Clears what the install itself logged, so that only the map screen's events are
        // compared.
        mEvents.clear();
        Robolectric.buildActivity(OnlineMapActivity.class,
                IntentBuilderKt.buildIntentFromUrl(mApp, new URI("wt://trail/trail-coast"))).setup();
        // Waits up to 50 rounds of 20 ms for the first event.
        for (int i = 0; i < 50 && mEvents.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(singletonList(new AnalyticsEvent("TrailViewed", "trail-coast", null)), mEvents);
        assertTrue(ShadowLog.getLogsForTag("Answers").stream()
                .anyMatch(item -> item.msg.equals("logCustom: TrailViewed {ContentID=trail-coast}")));
    }

    @Test
    public void quizResultDependsOnTheShareOfRightAnswers() throws Exception {
        // Five questions with two right logs QuizTwoOrMoreQuestionsCorrect; four with two right,
        // exactly half, logs QuizHalfQuestionsCorrect; four with one right logs nothing.
        assertEquals(singletonList(new AnalyticsEvent("QuizTwoOrMoreQuestionsCorrect", "five", null)), finish("five", 5, 2));
        assertEquals(singletonList(new AnalyticsEvent("QuizHalfQuestionsCorrect", "four", null)), finish("four", 4, 2));
        assertEquals(Collections.emptyList(), finish("one", 4, 1));
    }

    /** Answers a quiz of yes/no questions, the first `right` of them rightly; returns the events logged. */
    private List<AnalyticsEvent> finish(String id, int questions, int right) throws Exception {
        StringBuilder json = new StringBuilder("{'title':'Q','questions':[");
        for (int i = 0; i < questions; i++) {
            // Each question has yes at index 0 as its correct option, so btnQuestion1 answers
            // rightly and btnQuestion2 wrongly.
            json.append(i > 0 ? "," : "").append("{'text':'Q").append(i).append("','options':['yes','no'],'correct':0}");
        }
        // The quiz is laid out as Quizzes/<id>/en/metadata.json inside the app's storage folder.
        File dir = new File(StorageManager.INSTANCE.getDir(mApp), "Quizzes/" + id + "/en");
        dir.mkdirs();
        Files.write(new File(dir, "metadata.json").toPath(), (json + "]}").getBytes("UTF-8"));
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class,
                new Intent().putExtra(QuizActivity.QUIZ_ID, id)).setup().get();
        // Cleared after setup, so only the events from answering are returned.
        mEvents.clear();
        for (int i = 0; i < questions; i++) {
            quiz.findViewById(i < right ? R.id.btnQuestion1 : R.id.btnQuestion2).performClick();
        }
        // Returns a copy, because mEvents is cleared on the next call.
        return new ArrayList<>(mEvents);
    }
}
