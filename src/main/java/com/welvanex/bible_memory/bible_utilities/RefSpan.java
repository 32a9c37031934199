/*
 * Attaches a reference string to a range of text without altering its appearance; getRef returns
 * it.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class RefSpan extends CharacterStyle {

    private String mRef;

    public RefSpan(String ref){
        mRef = ref;
    }

    public String getRef(){
        return mRef;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
