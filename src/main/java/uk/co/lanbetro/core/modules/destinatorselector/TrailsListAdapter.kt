/*
 * Binds TrailBundle items to trail_card views for a RecyclerView. Theme colours are applied once,
 * when each holder is created. onBindViewHolder then fills the per-item text and shows a header
 * image only for the primary trail. The trail list and the primary id are fixed when the adapter
 * is constructed.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.SDImageLoader
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

class TrailsListAdapter(
    private val trails: List<TrailBundle>,
    private val primaryTrailId: String?
) : RecyclerView.Adapter<TrailsListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.imgHeader)
        val title: TextView = view.findViewById(R.id.txtTitle)
        val summary: TextView = view.findViewById(R.id.txtSummary)
        val divider: View = view.findViewById(R.id.vDivider)
        val distance: TextView = view.findViewById(R.id.txtDistance)
    }

    /**
     * One loader is shared by every holder this adapter binds.
     */
    private val imageLoader = SDImageLoader()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.trail_card, parent, false)

        // Colours are set here rather than in onBindViewHolder because they are the same for every
        // card and stay on the holder across rebinds.
        return ViewHolder(v).apply {
            val theme = Theme.getInstance()
            title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
            summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
            divider.setBackgroundColor(theme.getColor("general.ui_table_separator_color"))
            distance.setTextColor(theme.getColor("general.ui_screen_secondary_text_color"))
        }
    }

    override fun getItemCount() = trails.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trail = trails[position]
        // Only the primary trail with at least one image gets a header, loaded from its first
        // image path. Every other card sets the image to GONE, so a recycled view does not keep an
        // earlier card's image.
        if(trail.bundleId == primaryTrailId && trail.imagePaths.isNotEmpty()) {
            holder.image.visibility = View.VISIBLE
            imageLoader.load(trail.imagePaths[0].absolutePath, holder.image)
        } else {
            holder.image.visibility = View.GONE
        }
        holder.title.text = trail.title
        holder.summary.text = trail.summary
        // An empty distance string falls back to timeTaken, so each card shows one of the two.
        holder.distance.text = if(trail.distance == "") trail.timeTaken else trail.distance
    }
}
