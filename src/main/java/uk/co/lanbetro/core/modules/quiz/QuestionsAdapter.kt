/*
 * Binds each question of a QuizBundle to a row with its number, text and a localised answer state
 * read from QuizContext. The context is keyed by the quiz's bundle id, so it reads the same stored
 * answers as other QuizContext instances for that quiz. State text and colour are worked out at
 * every bind.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.QuizBundle
import uk.co.lanbetro.core.theme.Theme

/** One row per question, in question order: number, text and answer state. */
class QuestionsAdapter(context: Context, private val quiz: QuizBundle) : RecyclerView.Adapter<QuestionsAdapter.ViewHolder>() {
    private val quizContext = QuizContext(context, quiz.bundleId, quiz.questions.size)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.txtQuizRowNumber)
        val text: TextView = view.findViewById(R.id.txtQuizRowText)
        val state: TextView = view.findViewById(R.id.txtQuizRowState)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.quiz_question_row, parent, false))

    override fun getItemCount(): Int = quiz.questions.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val t = Theme.getInstance()
        val textColor = t.getColor("modules.quiz.body_text_color")
        // Numbers are 1-based: position 0 shows "1.".
        holder.number.text = "${position + 1}."
        holder.text.text = quiz.questions[position].text
        holder.number.setTextColor(textColor)
        holder.text.setTextColor(textColor)
        val correct = quizContext.isAnswerCorrect(position)
        // Correct is checked first, then wrong; an index with no stored answer shows
        // QuizAnswerUnanswered.
        holder.state.text = Localiser.stringForIdentifier(when {
            correct -> "QuizAnswerCorrect"
            quizContext.isAnswerWrong(position) -> "QuizAnswerWrong"
            else -> "QuizAnswerUnanswered"
        })
        // Only correct answers get the highlight colour; wrong and unanswered ones use the body
        // text colour.
        holder.state.setTextColor(if (correct) t.getColor("modules.quiz.all_questions_correct_color") else textColor)
    }

    /** Answers are read afresh on every bind, so a redraw shows the latest ones. */
    fun reload() {
        notifyDataSetChanged()
    }
}
