/*
 * Tags a range of text with a verse number and leaves its drawing unchanged, since updateDrawState
 * does nothing.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class TagSpan extends CharacterStyle {

    private int mVerseNum;

    public TagSpan(int verseNum){
        mVerseNum = verseNum;
    }

    public int getVerseNumber(){
        return mVerseNum;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
