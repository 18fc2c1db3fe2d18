/*
 * Draws a row of square page indicators, one per page, across a horizontal divider line, filling
 * the box at currentPage with the stroke colour and the others with the fill colour. The view
 * sizes itself from page count, box size, spacing and stroke width, ignoring the parent's
 * constraints. Setting currentPage triggers a redraw.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.thefinestartist.converters.UnitConverter

class PageControlView(context: Context, attrs: AttributeSet?) : View(context, attrs)
{
    private val linePaint = Paint()
    private val rectStrokePaint = Paint()
    private val rectFillPaint = Paint()
    private val rectSelectedFillPaint = Paint()

    /**
     * Invalidating makes the new selection appear on the next draw.
     */
    var currentPage: Int = 0
        set(newValue)
        {
            field = newValue
            invalidate()
        }

    var numberOfPages: Int = 4

    /**
     * Colours and widths are copied into the paints only in init, so changing these properties
     * later does not change the stroke colour, fill colour or line widths.
     */
    var strokeColor: Int = Color.parseColor("#78A4AD")
    var fillColor: Int = Color.WHITE

    var indicatorSize: Float = UnitConverter.dpToPx(14).toFloat()
    var spacingSize: Float = UnitConverter.dpToPx(12).toFloat()
    var rectLineWidth: Float = UnitConverter.dpToPx(2).toFloat()
    var dividerLineWidth: Float = UnitConverter.dpToPx(2).toFloat()
    var cornerRadius: Float = UnitConverter.dpToPx(2).toFloat()

    init
    {
        linePaint.style = Paint.Style.STROKE
        linePaint.color = strokeColor
        linePaint.strokeWidth = dividerLineWidth

        rectStrokePaint.style = Paint.Style.STROKE
        rectStrokePaint.color = strokeColor
        rectStrokePaint.strokeWidth = rectLineWidth

        rectFillPaint.style = Paint.Style.FILL
        rectFillPaint.color = fillColor

        rectSelectedFillPaint.style = Paint.Style.FILL
        rectSelectedFillPaint.color = strokeColor
    }

    override fun onDraw(canvas: Canvas?)
    {
        if (canvas == null)
        {
            return
        }

        // The line sits at indicatorSize/2 + dividerLineWidth/2, e.g. 7 + 1 = 8dp with defaults,
        // which is also the centre of the boxes (1dp half-stroke inset + 7dp).
        canvas.drawLine(0f, indicatorSize / 2f + dividerLineWidth / 2f, width(), indicatorSize / 2f + dividerLineWidth / 2f, linePaint)

        for (i in 0 until numberOfPages)
        {
            // Each box steps by size plus spacing (26dp by default), so box 2 starts at 52 + 1 =
            // 53dp; the half-stroke inset keeps the left stroke inside the view.
            val locX = i * (indicatorSize + spacingSize) + rectLineWidth / 2f
            val locY = rectLineWidth / 2f

            // A currentPage outside 0 until numberOfPages leaves every box unselected.
            val rectPaint = if (i == currentPage) rectSelectedFillPaint else rectFillPaint

            // The float drawRoundRect overload needs API 21; older devices get square corners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Fill is drawn before the outline so the stroke stays visible on top.
                canvas.drawRoundRect(locX, locY, locX + indicatorSize, locY + indicatorSize, cornerRadius, cornerRadius, rectPaint)
                canvas.drawRoundRect(locX, locY, locX + indicatorSize, locY + indicatorSize, cornerRadius, cornerRadius, rectStrokePaint)
            }
            else
            {
                canvas.drawRect(locX, locY, locX + indicatorSize, locY + indicatorSize, rectPaint)
                canvas.drawRect(locX, locY, locX + indicatorSize, locY + indicatorSize, rectStrokePaint)
            }
        }
    }

    private fun width(): Float
    {
        // The stroke width is counted once, half on each side; four default pages give 2 + 56 + 36
        // = 94dp.
        return rectLineWidth + numberOfPages * indicatorSize + (numberOfPages - 1) * spacingSize
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        val width = width()
        val height = rectLineWidth + indicatorSize
        // Height is the box plus one stroke width, 16dp by default, whatever the measure specs
        // ask.
        setMeasuredDimension(width.toInt(), height.toInt())
    }
}
