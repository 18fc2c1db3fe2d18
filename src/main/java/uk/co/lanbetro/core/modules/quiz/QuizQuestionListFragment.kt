/*
 * Shows the quiz's questions in a RecyclerView and opens the tapped one through showQuestion with
 * the row position. The text at the top shows the all-correct body once the quiz is completed
 * correctly, and the overview instructions otherwise. Setup stops early when there is no context,
 * view or quiz, which leaves the adapter uninitialised. onResume checks for that case before
 * reloading the adapter.
 */
package uk.co.lanbetro.core.modules.quiz

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class QuizQuestionListFragment: BaseQuizFragment() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: QuestionsAdapter
    private lateinit var recyclerView: RecyclerView

    override val contentLayout: Int
        get() = R.layout.fragment_quiz_question_list

    override fun shouldShowInfoMenuItem(): Boolean {
        return true
    }

    override fun shouldShowQuizOverviewMenuItem(): Boolean {
        return false
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        super.setupContentLayout(contentView, savedInstanceState)
        // Each of these returns ends setup before anything is themed or bound, so the list stays
        // empty.
        val context = this.context ?: return
        contentView ?: return
        val quiz = this.quiz ?: return

        val t = Theme.getInstance()
        contentView.setBackgroundColor(t.getColor("modules.quiz.background_color"))

        val txtTop = contentView.findViewById<TextView>(R.id.txtTopText)
        // The top text and its colour are only chosen at setup. A change in completion after that
        // does not update them here.
        if (getQuizContext().isQuizCompletedCorrectly()) {
            txtTop.text = quiz.allCorrectBody
            txtTop.setTextColor(t.getColor("modules.quiz.all_questions_correct_color"))
        } else {
            txtTop.text = quiz.overviewInstructions
            txtTop.setTextColor(t.getColor("modules.quiz.body_text_color"))
        }

        viewManager = LinearLayoutManager(context)
        viewAdapter =
            QuestionsAdapter(context, quiz)

        recyclerView = contentView.findViewById<RecyclerView>(R.id.rcvQuestionList).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }

        // The tapped row's adapter position is passed straight to showQuestion.
        recyclerView.addOnItemTouchListener(
            RecyclerTouchListener(
                context,
                object : RecyclerTouchListener.RecyclerItemClickListener {
                    override fun onClick(view: View, position: Int) {
                        showQuestion(position)
                    }
                }
            ))


        activity?.title = "Quiz Overview"
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so answers marked on the question screen show when the user
        // returns here. A setup that stopped early made no adapter.
        if (::viewAdapter.isInitialized) viewAdapter.reload()
    }

    companion object {
        /**
         * Only the quiz id is put in the arguments. This screen needs no question index.
         */
        fun newInstance(quizId: String): QuizQuestionListFragment {
            return QuizQuestionListFragment().apply {
                arguments =
                    BaseQuizFragment.arguments(quizId)
            }
        }
    }
}
