/*
 * Picks the starting question by scanning the stored QuizContext answers in index order, then
 * opens QuizQuestionFragment there.
 */
package uk.co.lanbetro.core.modules.quiz;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.QuizBundle;
import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Opens the quiz named by QUIZ_ID at its first unanswered question (the first one when all are
 * answered).
 */
public class QuizActivity extends BaseFragmentActivity {
    public static final String QUIZ_ID = "QUIZ_ID";

    @Override
    protected Fragment createFragment() {
        String quizId = getIntent().getStringExtra(QUIZ_ID);
        QuizBundle quiz = LanbeTroBundleManager.getBundle(this, quizId, QuizBundle.Companion.getCONTAINER(), null, QuizBundle.class);
        // A quiz that is not found gives count 0, so the scan is skipped and question 0 opens.
        int count = quiz != null ? quiz.getQuestions().size() : 0;
        QuizContext quizContext = new QuizContext(this, quizId, count);
        int question = 0;
        // Stops at the first index with no stored answer. For example, answers at 0 and 1 give 2,
        // and with all 3 answered question reaches 3 and falls back to 0.
        while (question < count && (quizContext.isAnswerCorrect(question) || quizContext.isAnswerWrong(question))) {
            question++;
        }
        return QuizQuestionFragment.Companion.newInstance(quizId, question < count ? question : 0);
    }
}
