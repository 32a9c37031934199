/*
 * Draws a span's text as its own horizontally centred, word-wrapped block with extra space above
 * and below. chooseHeight enlarges the line's font metrics by the margins so the layout leaves
 * room. draw ignores the x and top it is given, splits the text on spaces again and draws each
 * wrapped line centred, starting mTopMargin below the baseline. Both margins stay zero until their
 * setters are called.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;
import android.util.Log;

public class MarginSpan extends ReplacementSpan implements LineHeightSpan {
    private int mTopMargin;
    private int mBottomMargin;

    public void setTopMargin(int topMargin) {
        this.mTopMargin = topMargin;
    }
    public void setBottomMargin(int bottomMargin){

        this.mBottomMargin = bottomMargin;
    }
    @Override
    public void draw(final Canvas canvas, final CharSequence text,
                     final int start, final int end, final float x, final int top, final int y,
                     final int bottom, final Paint paint) {

        final float spaceWidth = paint.measureText(" ");
        StringBuilder finalWord = new StringBuilder();
        // widthSum starts at 16 and the usable width is the canvas less 16, so the words on a line
        // may total the canvas width less 32.
        float widthSum = 16;
        String lineDrawn = text.subSequence(start, end).toString();
        int drawHeight = y + mTopMargin;
        for (String word : lineDrawn.split(" ")) {

            // Newlines become spaces and surrounding whitespace is trimmed; pieces left empty,
            // such as those from doubled spaces, are skipped.
            word = word.replace('\n', ' ').trim();
            if (word.equals(""))
                continue;
            float textWidth = paint.measureText(word);
            // Newlines were turned into spaces above, so every word is drawn.
            if (word.indexOf('\n') == -1) {
                float canvasWidth = canvas.getWidth() - (float) 8 * 2;
                // Wraps when the word won't fit in what is left; e.g. canvas 400 and widthSum 316
                // leave 68, so a 70-px word starts a new line.
                if (canvasWidth - widthSum < textWidth) {
                    canvas.drawText(finalWord.toString(),
                            getHorizontalCenter(paint.measureText(finalWord.toString()), canvas.getWidth()),
                            drawHeight, paint);
                    // Moves down one ascent-to-descent height, then starts the new line with the
                    // word that did not fit.
                    drawHeight = (int) (drawHeight + (paint.descent() - paint.ascent()));
                    widthSum = 16 + textWidth + spaceWidth;
                    finalWord = new StringBuilder();
                    finalWord.append(word).append(" ");
                } else {
                    widthSum += textWidth + spaceWidth;
                    finalWord.append(word).append(" ");
                }
            }
        }

        // Draws the words left after the loop, so the last wrapped line is drawn too.
        canvas.drawText((finalWord.toString()).concat("\n"),
                getHorizontalCenter(paint.measureText(finalWord.toString().concat("\n")), canvas.getWidth()),
                drawHeight, paint);
        if(mBottomMargin> 0){
            Log.d("Bottom_margin", String.valueOf(mBottomMargin));
            drawHeight += mBottomMargin;
            canvas.drawText("\n",
                getHorizontalCenter(paint.measureText("\n"), canvas.getWidth()),
                drawHeight, paint);

        }


    }

    @Override
    public int getSize(final Paint paint, final CharSequence text,
                       final int start, final int end,
                       final Paint.FontMetricsInt fm) {
        Log.d("log", "size");
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv,int lineHeight, Paint.FontMetricsInt fm){
        Log.d("log", "height");
        fm.bottom += mBottomMargin;
        fm.descent += mBottomMargin;
        // The top grows by mTopMargin plus a fixed 30, while the bottom grows only by
        // mBottomMargin.
        fm.top -= mTopMargin + 30;

    }
    /**
     * Left x that centres a width on the canvas; e.g. canvas 400 and text 100 give 150.
     */
    private int getHorizontalCenter(final float measuredTextWidth, final int canvasWidth) {
        return (int) ((canvasWidth - measuredTextWidth) / 2);
    }

}
