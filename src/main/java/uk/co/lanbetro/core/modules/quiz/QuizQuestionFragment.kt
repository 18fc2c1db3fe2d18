/*
 * Shows one quiz question with up to four option buttons, records the tapped option as right or
 * wrong, then moves to the next unanswered question in the same fragment. The current index is
 * read lazily from the arguments on the first read of question, and showNextUnansweredQuestion
 * then advances it. setupContentLayout finds txtQuestion and fills buttons, so it must run before
 * populateQuestion. When every question is marked, a dialog reports the result and its button
 * calls showList, and an analytics event may be sent depending on the share of correct answers.
 */
package uk.co.lanbetro.core.modules.quiz

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.QuizQuestion
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.theme.Theme

class QuizQuestionFragment : BaseQuizFragment() {
    /**
     * UI
     */
    private lateinit var txtQuestion: TextView
    private val buttons = mutableListOf<Button>()

    /**
     * A value of -1 means the index has not yet been read from the arguments. After that it holds
     * the current question, and it can equal questions.size once every question is answered.
     */
    private var questionNumber = -1

    private val question: QuizQuestion?
        get() {
            // The getter changes state: the first read replaces -1 with the argument, or with 0
            // when there are no arguments.
            if (questionNumber == -1) {
                questionNumber = arguments?.getInt(ARG_QUESTION_NUMBER) ?: 0
            }

            // getOrNull gives null for an index out of range, so populateQuestion and
            // optionButtonSelected then do nothing.
            return quiz?.questions?.getOrNull(questionNumber)
        }

    override val contentLayout: Int
        get() = R.layout.fragment_quiz_question

    override fun shouldShowInfoMenuItem(): Boolean {
        return true
    }

    override fun shouldShowQuizOverviewMenuItem(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The instance is retained, so an advanced questionNumber survives a configuration change
        // instead of resetting to the argument value.
        retainInstance = true
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        super.setupContentLayout(contentView, savedInstanceState)

        contentView?.let {
            val t = Theme.getInstance()
            it.setBackgroundColor(t.getColor("modules.quiz.background_color"))

            txtQuestion = it.findViewById(R.id.txtQuestion)
            txtQuestion.setTextColor(t.getColor("modules.quiz.body_text_color"))

            // There are four fixed option buttons. populateQuestion drops any option past the
            // fourth, and the list index is the answer index compared with question.correct.
            // A retained instance gets a new view, so the old view's buttons go.
            buttons.clear()
            listOf(
                R.id.btnQuestion1,
                R.id.btnQuestion2,
                R.id.btnQuestion3,
                R.id.btnQuestion4
            ).forEachIndexed { index, id ->
                val button = it.findViewById<Button>(id)
                buttons.add(button)

                val background = GradientDrawable()
                background.setColor(t.getColor("modules.quiz.option_background"))
                background.setStroke(2, t.getColor("modules.quiz.option_border"))
                button.background = background
                button.isAllCaps = false
                button.setTextColor(t.getColor("modules.quiz.option_text"))

                button.setOnClickListener {
                    optionButtonSelected(index)
                }
            }

            populateQuestion()
        }
    }

    private fun populateQuestion() {
        question?.let {
            txtQuestion.text = it.text
            // Buttons past the question's options are hidden, so none keeps an earlier question's text.
            buttons.forEachIndexed { index, button ->
                button.text = it.options.getOrNull(index)
                // For example, a question with three options shows buttons 0 to 2 and hides button
                // 3, whose text getOrNull sets to null.
                button.visibility = if (index < it.options.size) View.VISIBLE else View.GONE
            }
        }
    }

    private fun optionButtonSelected(index: Int) {
        question?.let {
            // The answer is recorded against questionNumber. It counts as correct only when the
            // tapped button's index equals question.correct.
            getQuizContext().markAnswer(questionNumber, it.correct == index)
            showNextUnansweredQuestion()
        }
    }

    /**
     * Searches forward from the next question and skips any question already marked right or
     * wrong; past the last one, an unanswered question before the current one comes next.
     */
    private fun showNextUnansweredQuestion() {
        quiz?.let {
            // The search starts after the current question, so the question just answered is not
            // picked again. For example, with five questions, current 1, and question 2 already
            // answered, the search lands on 3.
            questionNumber++

            // Find next unanswered question
            while (questionNumber < it.questions.size
                && (getQuizContext().isAnswerCorrect(questionNumber) || getQuizContext().isAnswerWrong(
                    questionNumber
                ))
            ) {

                questionNumber++
            }
            // This is the wrap-around case. If the forward search ran off the end, the first
            // unmarked question from index 0 is taken. If none is found, the index stays at size,
            // and that leads to quizCompleted.
            if (questionNumber == it.questions.size) {
                questionNumber = (0 until it.questions.size).firstOrNull { index ->
                    !getQuizContext().isAnswerCorrect(index) && !getQuizContext().isAnswerWrong(index)
                } ?: questionNumber
            }

            if (questionNumber < it.questions.size) {
                populateQuestion()
            } else {
                // All answered
                quizCompleted()
            }
        }
    }

    private fun quizCompleted() {
        // Neither the dialog nor the analytics event is produced when the fragment has no context.
        context?.let { context ->
            AlertDialog.Builder(context)
                .setTitle(Theme.getInstance().getString("modules.quiz.all_questions_answered_title"))
                .setMessage(Theme.getInstance().getString(if (getQuizContext().isQuizCompletedCorrectly())
                    "modules.quiz.all_questions_correct"
                else
                    "modules.quiz.all_questions_wrong"))
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _, _ ->
                    showList()
                }
                .show()


            // At most one event fires. For example, 3 of 5 correct (0.6) sends the half event, 2
            // of 5 (0.4) sends the two-or-more event, and 1 of 4 sends neither. The size check
            // keeps a zero-question quiz out of the division.
            if (getQuizContext().numberOfQuestions() > 0 && getQuizContext().numberOfCorrectAnswers().toFloat() / getQuizContext().numberOfQuestions().toFloat() >= 0.5) {
                // At least half the questions answered correctly
                AnalyticsManager.event(
                    AnalyticsEvent(
                        "QuizHalfQuestionsCorrect",
                        getQuizContext().getQuizId(),
                        null
                    )
                )
            } else if (getQuizContext().numberOfCorrectAnswers() >= 2) {
                // two or more questions answered correctly
                AnalyticsManager.event(
                    AnalyticsEvent(
                        "QuizTwoOrMoreQuestionsCorrect",
                        getQuizContext().getQuizId(),
                        null
                    )
                )
            }
        }
    }

    companion object {
        private const val ARG_QUESTION_NUMBER = "ARG_QUESTION_NUMBER"
        fun newInstance(
            quizId: String,
            questionNumber: Int
        ): QuizQuestionFragment {
            // The arguments are built from the base quiz arguments plus the starting question
            // index, which the question getter reads later.
            return QuizQuestionFragment().apply {
                arguments =
                    BaseQuizFragment.arguments(quizId).apply {
                        putInt(ARG_QUESTION_NUMBER, questionNumber)
                    }
            }
        }
    }
}
