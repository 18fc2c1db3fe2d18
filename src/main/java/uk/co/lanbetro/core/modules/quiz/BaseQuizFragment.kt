/*
 * Base for quiz screens that share one quiz id taken from the arguments built by
 * arguments(quizId). The quiz bundle and its QuizContext are loaded lazily and cached per fragment
 * instance. onCreateView inflates the subclass's layout, runs setupContentLayout, then translates
 * the view tree. Subclasses choose which menu items appear, and showList and showQuestion move
 * between the overview and single questions inside the container this fragment occupies.
 */
package uk.co.lanbetro.core.modules.quiz

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.QuizBundle

/** A quiz screen: loads the quiz named in the arguments, and offers "info" and "overview" menu items. */
abstract class BaseQuizFragment : Fragment() {
    abstract val contentLayout: Int

    abstract fun shouldShowInfoMenuItem(): Boolean

    abstract fun shouldShowQuizOverviewMenuItem(): Boolean

    /**
     * A missing argument gives an empty id rather than null.
     */
    private val quizId: String
        get() = arguments?.getString(ARG_QUIZ_ID) ?: ""

    private var loadedQuiz: QuizBundle? = null
    val quiz: QuizBundle?
        get() {
            // Loads on first access and caches; a null lookup is retried on the next access. With
            // no attached context it returns null without caching.
            if (loadedQuiz == null) {
                val ctx = context ?: return null
                loadedQuiz = LanbeTroBundleManager.getBundle(ctx, quizId, QuizBundle.CONTAINER, null, QuizBundle::class.java)
            }
            return loadedQuiz
        }

    private var cachedQuizContext: QuizContext? = null
    /**
     * The question count is fixed when the context is first built; with no quiz loaded it is 0.
     */
    fun getQuizContext(): QuizContext =
        cachedQuizContext ?: QuizContext(requireContext(), quizId, quiz?.questions?.size ?: 0).also { cachedQuizContext = it }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        val view = inflater.inflate(contentLayout, container, false)
        setupContentLayout(view, savedInstanceState)
        // The cast assumes the layout root is a ViewGroup; any other root throws
        // ClassCastException.
        Localiser.translateUi(view as ViewGroup)
        return view
    }

    open fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        activity?.title = quiz?.title
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if (shouldShowInfoMenuItem()) {
            menu?.add(Menu.NONE, MENU_INFO, Menu.NONE, Localiser.stringForIdentifier("QuizMenuInfo"))
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        if (shouldShowQuizOverviewMenuItem()) {
            menu?.add(Menu.NONE, MENU_OVERVIEW, Menu.NONE, Localiser.stringForIdentifier("QuizMenuOverview"))
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        MENU_INFO -> {
            showInfo()
            true
        }
        MENU_OVERVIEW -> {
            showList()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun showInfo() {
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setTitle(quiz?.title)
            .setMessage(quiz?.info)
            .setPositiveButton(Localiser.stringForIdentifier("BaseOK"), null)
            .show()
    }

    /**
     * Swaps this screen for the overview list in the same container. The back stack is emptied
     * first, so Back cannot bring an older list back on top of this one.
     */
    fun showList() {
        val manager = fragmentManager ?: return
        // The fragment's own id is its container id, so the replacement lands in the same place.
        val container = id
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the immediate variant
        // finishes before the replace below is queued.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        manager.beginTransaction().replace(container, QuizQuestionListFragment.newInstance(quizId)).commit()
    }

    /** Swaps this screen for a question; Back returns here. */
    fun showQuestion(index: Int) {
        // When detached, fragmentManager is null and the call does nothing.
        fragmentManager?.beginTransaction()
            ?.replace(id, QuizQuestionFragment.newInstance(quizId, index))
            ?.addToBackStack(null)
            ?.commit()
    }

    companion object {
        private const val ARG_QUIZ_ID = "ARG_QUIZ_ID"
        private const val MENU_INFO = 1
        private const val MENU_OVERVIEW = 2

        fun arguments(quizId: String): Bundle = Bundle().apply { putString(ARG_QUIZ_ID, quizId) }
    }
}
