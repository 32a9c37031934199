/*
 * Adds extra space below the lines a span covers. Android's text layout calls chooseHeight for
 * those lines, and this span enlarges the font metrics' descent by a fixed amount.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class BottomMarginSpan implements LineHeightSpan {

    private final int mBottomMargin;

    public BottomMarginSpan(int bottomMargin) {
        mBottomMargin = bottomMargin;
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }


    /**
     * Example: descent 10, leading 0 and margin 8 give descent 18 and leading 18. Because descent
     * then equals leading, a second call on the same metrics makes no change, so the margin is
     * added at most once.
     */
    @Override
    public void chooseHeight(CharSequence charSequence, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        if (fm.descent != fm.leading) {
            fm.descent += mBottomMargin;
            fm.leading = fm.descent;
        }

    }

    private int getHorizontalCenter(float afterwidth, int width) {
        return (int) ((width - afterwidth) / 2);
    }

    private void drawTextAndBreakLine(Canvas canvas, Paint paint, float currentY, float lineHeight, float availableWidth, String sequence) {
        int characterCount;
        int breakIndex;
        float fontHeight = paint.descent() - paint.ascent();
        do {
            String sequenceToRender;
            characterCount = sequence.length();
            char[] chars = sequence.toCharArray();
            breakIndex = paint.breakText(chars, 0, chars.length, availableWidth, null);
            sequenceToRender = sequence.substring(0, breakIndex);
            sequence = sequence.substring(breakIndex, sequence.length());
            canvas.drawText(sequenceToRender, currentY, lineHeight, paint);
            lineHeight += fontHeight;
        } while (breakIndex < characterCount);
    }
}
