package uk.co.lanbetro.core.model

/** correct is the index of the right option. */
class QuizQuestion(val text: String, val options: List<String>, val correct: Int)
