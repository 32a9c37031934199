/*
 * Replaces a run of text with the same text plus a solid colored underline of a chosen stroke
 * thickness. getSize reports the plain text width, so the layout reserves exactly the run's width.
 * draw paints the text and then the line, borrowing the shared Paint and putting back its color,
 * stroke width and style afterward.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class CustomColoredUnderlineSpan extends ReplacementSpan {

    private final int mColor;

    private final float mThickness;

    /**
     * Used by the one-argument constructor and passed to setStrokeWidth, so it is in pixels.
     */
    private static final float DEFAULT_THICKNESS = 2.0f;

    public CustomColoredUnderlineSpan(int mColor, float mThickness) {
        this.mColor = mColor;
        this.mThickness = mThickness;
    }

    public CustomColoredUnderlineSpan(int mColor) {
        this(mColor, DEFAULT_THICKNESS);
    }


    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start,end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
    int y, int bottom, Paint paint) {
        final int priorColor = paint.getColor();
        final float priorStrokeWidth = paint.getStrokeWidth();
        final Paint.Style priorStyle = paint.getStyle();

        canvas.drawText(text, start, end, x, (float) y, paint);

        final float textWidth = paint.measureText(text, start, end);
        // The line sits one thickness below the font's descent under the baseline, clear of
        // descenders; e.g. baseline 100, descent 8.5 and thickness 2 put it at y 110.5.
        final float lineBottom = y + paint.getFontMetrics().descent + mThickness;

        paint.setColor(mColor);
        paint.setStrokeWidth(mThickness);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawLine(x, lineBottom, x + textWidth, lineBottom, paint);

        // The layout reuses this Paint for the text that follows, so its prior state must come
        // back.
        paint.setColor(priorColor);
        paint.setStrokeWidth(priorStrokeWidth);
        paint.setStyle(priorStyle);
    }
}
