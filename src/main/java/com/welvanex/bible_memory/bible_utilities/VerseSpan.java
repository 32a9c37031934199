/*
 * Attaches an integer reference to a range of text without changing how it is drawn; getRef
 * returns it.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class VerseSpan extends CharacterStyle {

    private int mRef;

    public VerseSpan(int ref){
        mRef = ref;
    }

    public int getRef(){
        return mRef;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
