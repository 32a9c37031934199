/*
 * Adds space above a line by lowering fm.top by a fixed margin in chooseHeight. The ascent and the
 * bottom are left alone. Also holds a private word-wrapping routine that draws text left-aligned,
 * and a centring helper.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class TopMarginSpan implements LineHeightSpan {
    private final int mTopMargin;

    public TopMarginSpan(final int topMargin) {
        mTopMargin = topMargin;
    }
    /**
     * Splits on single spaces and draws the words left-aligned from startX, moving down one text
     * height when the next word would pass the canvas edge. A negative startX means start at x 16,
     * and pieces that contain a newline are skipped.
     */
    private void convertToMultilineTex(final Canvas canvas, final String text,
                                       float startX, int startY, final Paint paint) {

        final String[] arrString = text.split(" ");
        float widthSum = startX < 0 ? 16 : startX;

        if(startX < 0) startX = 16;
        StringBuilder finalWord = new StringBuilder();

        for (String word : arrString) {
            float textWidth = measureText(paint, word, 0, word.length());
            if (word.indexOf('\n') == -1) {
                float canvasWidth = canvas.getWidth() - widthSum;
                // A word fits while the width left is at least its own; e.g. canvas 400 and
                // widthSum 350 leave 50, so a 40-px word fits and a 60-px word wraps.
                if (canvasWidth >= textWidth) {
                    widthSum += textWidth;
                    finalWord.append(word).append(" ");
                } else {
                    canvas.drawText(finalWord.toString(), startX, startY, paint);
                    startY = (int) (startY + (paint.descent() - paint.ascent()));
                    paint.getFontMetricsInt().ascent -= mTopMargin * 4;
                    paint.getFontMetricsInt().top -= (2 * mTopMargin);
                    startX = 16;
                    widthSum = 16;
                    finalWord = new StringBuilder();
                    finalWord.append(word).append(" ");
                }
            }
        }

        // Draws the words still buffered once the loop ends.
        canvas.drawText(finalWord.toString(), startX, startY, paint);


    }

    private float measureText(final Paint paint, final CharSequence text,
                              final int start, final int end) {
        return paint.measureText(text, start, end);
    }

    public int getTopMargin() {
        return mTopMargin;
    }
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv,int lineHeight, Paint.FontMetricsInt fm) {
        // Only the top moves; e.g. top -20 with a margin of 10 becomes -30.
        fm.top -= mTopMargin;
    }
    private int getHorizontalCenter(final float measuredTextWidth, final int canvasWidth) {
        return (int) ((canvasWidth - measuredTextWidth) / 2);
    }
}
