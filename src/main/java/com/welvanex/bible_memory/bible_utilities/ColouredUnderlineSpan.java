package com.welvanex.bible_memory.bible_utilities;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import java.lang.reflect.Method;

/***********************************************************************************
 *
 * ColouredUnderlineSpan underlines the text and colours the underline with the
 * defined colour where TextPaint supports it. Otherwise,
 * just a regular underline is drawn.
 *
 **********************************************************************************/
public class ColouredUnderlineSpan extends CharacterStyle implements UpdateAppearance {

    private int mColor;
    private float mLineThickness;

    /**
     * The thickness reaches only the reflective call, so it has an effect only where that method
     * exists.
     */
    public ColouredUnderlineSpan(int color, float thickness) {
        mColor = color;
        mLineThickness = thickness;
    }

    public ColouredUnderlineSpan(int color) {
        mColor = color;
        mLineThickness = 2;
    }

    @Override
    public void updateDrawState (TextPaint textPaint){
        // Any failure, from a missing method or a throwing call, drops to the plain underline, so
        // the text is always underlined, coloured or not.
        try {
            //setUnderlineText with a colour and thickness is not public API, so call it by reflection
            Method m = TextPaint.class.getMethod("setUnderlineText", int.class, float.class);
            m.invoke(textPaint, mColor, mLineThickness);
        } catch (Exception e) {
            //fall back to a plain underline
            textPaint.setUnderlineText(true);
        }
    }
}
