package uk.co.lanbetro.core.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * A map pin: the base drawable with a text (the waypoint number) centred in the pin's head. With no
 * base drawable (id 0) a plain dark disc of a default pin size stands in for it.
 */
public class MapPinDrawable extends Drawable {
    private static final int FALLBACK_WIDTH_DP = 32;
    private static final int FALLBACK_HEIGHT_DP = 44;

    private final Drawable mBase;
    private final String mText;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mFallbackWidth;
    private final int mFallbackHeight;

    /** The caller always passes false for the last argument; it does not change the drawing. */
    public MapPinDrawable(Context context, int baseResourceId, String text, boolean highlighted) {
        mBase = baseResourceId != 0 ? ContextCompat.getDrawable(context, baseResourceId) : null;
        mText = text == null ? "" : text;
        float density = context.getResources().getDisplayMetrics().density;
        mFallbackWidth = Math.round(FALLBACK_WIDTH_DP * density);
        mFallbackHeight = Math.round(FALLBACK_HEIGHT_DP * density);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mFallbackPaint.setColor(Color.DKGRAY);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The head is the upper part of the pin, about as tall as the pin is wide.
        float headCentreY = bounds.top + bounds.width() * 0.45f;
        if (mBase != null) {
            mBase.setBounds(bounds);
            mBase.draw(canvas);
        } else {
            canvas.drawCircle(bounds.exactCenterX(), headCentreY, bounds.width() * 0.45f, mFallbackPaint);
        }
        if (!mText.isEmpty()) {
            mTextPaint.setTextSize(bounds.width() * (mText.length() > 2 ? 0.3f : 0.4f));
            float baseline = headCentreY - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
            canvas.drawText(mText, bounds.exactCenterX(), baseline, mTextPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBase != null ? mBase.getIntrinsicWidth() : mFallbackWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBase != null ? mBase.getIntrinsicHeight() : mFallbackHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        if (mBase != null) {
            mBase.setAlpha(alpha);
        }
        mTextPaint.setAlpha(alpha);
        mFallbackPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mBase != null) {
            mBase.setColorFilter(colorFilter);
        }
        mFallbackPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
