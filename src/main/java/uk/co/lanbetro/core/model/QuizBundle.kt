/*
 * Parses a quiz's metadata once, at construction, into read-only properties: a title, optional
 * texts, and QuizQuestion objects, each with its text, option strings and correct index.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * A quiz: metadata title, info, allCorrectBody, overviewInstructions and
 * questions: [{text, options: [...], correct}].
 */
class QuizBundle(context: Context, bundleId: String) : LanbeTroBundle(context, bundleId) {
    /**
     * Declared first because the initialisers below run in order and read it; a missing or
     * unreadable file gives an empty object, so an empty title and no questions.
     */
    private val metadata = readMetadataJson() ?: JSONObject()

    val title: String = metadata.optString("title")
    val info: String? = optional("info")
    val allCorrectBody: String? = optional("allCorrectBody")
    val overviewInstructions: String? = optional("overviewInstructions")
    val questions: List<QuizQuestion>

    init {
        val array = metadata.optJSONArray("questions") ?: JSONArray()
        questions = (0 until array.length()).map {
            val question = array.getJSONObject(it)
            val options = question.optJSONArray("options") ?: JSONArray()
            QuizQuestion(question.optString("text"), (0 until options.length()).map { i -> options.getString(i) },
                question.optInt("correct"))
        }
    }

    override fun getContainer(): String = CONTAINER

    /**
     * Absent and JSON-null keys both give null rather than an empty string.
     */
    private fun optional(key: String): String? = if (metadata.isNull(key)) null else metadata.optString(key)

    companion object {
        val CONTAINER = "Quizzes"
    }
}
