package com.welvanex.bible_memory.bible_utilities;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

/**
 * Forces each spanned line to mSize, scaled by density, by rewriting the font metrics in place.
 */
public class LineSpan implements LineHeightSpan.WithDensity {
    private int mSize;
    private static float sProportion = 0;

    //mSize is the line height, scaled by the paint density when available
    public LineSpan(int size) {
        mSize = size;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        // A null paint means mSize is used without density scaling.
        chooseHeight(text, start, end, spanstartv, lineHeight, fm, null);
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {
        int size = mSize;
        //adapt the size to the density if we can
        if(paint != null) {
            // size stays an int, so the scaled value is truncated: 20 * 2.75 gives 55.
            size *= paint.density;
        }
        int need = size;
        int have = fm.bottom - fm.top;
        if(have < need) {   //text height is already less than the desired height; bottom-align the text
            fm.top = fm.bottom - need;
            fm.ascent -= need - have;
        } else {
            // sProportion is static, so it is computed once from the first text seen and then
            // shared by every instance.
            if(sProportion == 0) { //calculate the proportion
                Paint p = new Paint();
                Rect r = new Rect();
                // This measures at most the first 7 characters of the text.
                p.getTextBounds(text.toString(), 0, Math.min(7, text.length()), r);
                sProportion = r.top / p.ascent();
            }

            //expand the top of the line to the desired height
            int descent = fm.descent;
            // Estimates the glyph top from fm.top using the stored ratio of glyph bounds to font
            // ascent.
            int ascent = (int)Math.ceil(-fm.top * sProportion);
            if (need - descent >= ascent) {    //can expand from the top
                fm.top = fm.bottom - need;
                fm.ascent = fm.descent - need;
            } else if(need >= ascent){      //desired height is larger than what the top-expansion alone could achieve, so shorten the bottom
                fm.top = fm.ascent = -ascent;
                fm.bottom = fm.descent = fm.top + need;
            } else {    //very small line height
                fm.top = fm.ascent = -need;
                fm.bottom = fm.descent = 0;
            }
        }
    }
}
