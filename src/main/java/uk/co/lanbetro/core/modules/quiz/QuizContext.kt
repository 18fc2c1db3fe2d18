/*
 * Stores each quiz's answers under its id in the QuizContext preferences. Every read parses the
 * stored JSON afresh, so separate instances with the same id see each other's writes.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import org.json.JSONObject

/** The user's answers to one quiz, kept in SharedPreferences as a JSON map of index to correct. */
class QuizContext(context: Context, private val id: String, private val questionCount: Int) {
    private val prefs = context.getSharedPreferences("QuizContext", Context.MODE_PRIVATE)

    private fun answers() = JSONObject(prefs.getString(id, null) ?: "{}")

    private fun answer(index: Int): Boolean? = answers().let { if (it.has("$index")) it.getBoolean("$index") else null }

    fun markAnswer(questionIndex: Int, correct: Boolean) {
        // Read-modify-write: the whole map is reread, one key is set and the map is rewritten; a
        // second mark for an index overwrites the first.
        prefs.edit().putString(id, answers().put("$questionIndex", correct).toString()).apply()
    }

    fun isAnswerCorrect(index: Int): Boolean = answer(index) == true

    fun isAnswerWrong(index: Int): Boolean = answer(index) == false

    fun numberOfQuestions(): Int = questionCount

    fun numberOfCorrectAnswers(): Int = (0 until questionCount).count { isAnswerCorrect(it) }

    fun isQuizCompletedCorrectly(): Boolean = numberOfCorrectAnswers() == questionCount

    fun getQuizId(): String = id
}
