/*
 * Feeds each touch event that reaches the RecyclerView to a GestureDetector. When the detector
 * reports a single tap over a row that has an adapter position, it calls
 * RecyclerItemClickListener.onClick.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/** Reports a single tap on a RecyclerView row with the row's adapter position. */
class RecyclerTouchListener(context: Context, private val listener: RecyclerItemClickListener) : RecyclerView.OnItemTouchListener {
    interface RecyclerItemClickListener {
        fun onClick(view: View, position: Int)
    }

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true here is what makes detector.onTouchEvent report the tap on the up event.
        override fun onSingleTapUp(e: MotionEvent): Boolean = true
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val tapped = detector.onTouchEvent(e)
        val child = rv.findChildViewUnder(e.x, e.y)
        if (tapped && child != null) {
            val position = rv.getChildAdapterPosition(child)
            if (position != RecyclerView.NO_POSITION) {
                listener.onClick(child, position)
            }
        }
        // Always false, so events still reach the rows and scrolling is never taken over.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
