/*
 * Shows a vertical list of trail cards for the trail ids passed in the fragment arguments, and
 * opens a trail's info screen when its card is tapped. setupContentLayout loads each trail bundle,
 * moves the primary trail to the front and hands that sorted list to TrailsListAdapter. It also
 * adds a touch listener whose click positions index the same list. showTrail then starts
 * TrailInfoActivity, passing only the trail's bundle id.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment

class TrailCardsFragment : BaseFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: TrailsListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun getContentLayout(): Int {
        return R.layout.activity_trail_cards
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Nothing is set up when the fragment has no context or the content view is null.
        context?.let { ctx ->
            contentView?.run {
                val trailIds = getArgumentStringList(ARG_TRAIL_IDS)
                val primaryTrailId = getArgumentString(ARG_PRIMARY_TRAIL_ID, null)

                // The primary trail is listed first
                val trails = trailIds
                    .map{ id -> LanbeTroBundleManager.getBundle(ctx, id, "Trails", null, TrailBundle::class.java) as TrailBundle}.sortedWith(Comparator { first, second ->
                        when (primaryTrailId) {
                            // The comparator returns -1 when the first trail is the primary and 1
                            // when the second is, and every other pair ties. Because sortedWith is
                            // stable, the tied trails keep their argument order: for example, ids
                            // [a, b, c] with primary b give [b, a, c].
                            first.bundleId -> -1
                            second.bundleId -> 1
                            else -> 0
                        }
                    })

                viewManager = LinearLayoutManager(ctx)
                viewAdapter = TrailsListAdapter(trails, primaryTrailId)

                recyclerView = findViewById<RecyclerView>(R.id.rcvTrailsList).apply {
                    // setHasFixedSize tells the RecyclerView that its own size does not change
                    // with the adapter contents.
                    setHasFixedSize(true)
                    layoutManager = viewManager
                    adapter = viewAdapter
                }

                // Needs a click listener, despite the fact that its called recycler touch listener, and not recycler click listener
                recyclerView.addOnItemTouchListener(
                    RecyclerTouchListener(ctx, object : RecyclerTouchListener.RecyclerItemClickListener {
                        // position comes from the RecyclerView and indexes trails, the same sorted
                        // list the adapter shows, so the tapped card maps to its trail.
                        override fun onClick(view: View, position: Int) {
                            showTrail(trails[position])
                        }
                    })
                )

                activity?.title = "Trails"
            }
        }
    }

    private fun showTrail(trail: TrailBundle) {
        // Open the info screen for the trail
        context?.run{
            val intent = Intent(this, TrailInfoActivity::class.java)
            intent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trail.bundleId)
            // startActivity is called on the fragment, not on the context the intent was built
            // with.
            this@TrailCardsFragment.startActivity(intent)
        }
    }

    companion object {
        const val ARG_TRAIL_IDS = "ARG_TRAIL_IDS"
        const val ARG_PRIMARY_TRAIL_ID = "ARG_PRIMARY_TRAIL_ID"
    }
}
