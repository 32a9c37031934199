/*
 * Tags a verse number's text with that number and a second integer, read back through
 * getVerseNumber and getVerseEnd. It leaves the text's drawing untouched.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class VerseNumberSpan extends CharacterStyle {
    private int mRef;
    private int mEnd;

    public VerseNumberSpan(int ref, int end){
        mRef = ref;
        mEnd = end;
    }

    public int getVerseNumber(){
        return mRef;
    }

    public int getVerseEnd(){
        return mEnd;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
