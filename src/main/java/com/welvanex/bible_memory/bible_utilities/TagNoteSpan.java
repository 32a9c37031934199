/*
 * Tags a range of text with a verse number, an integer type and a color, all read back through
 * getters, and leaves the text's drawing unchanged.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class TagNoteSpan extends CharacterStyle {

    //The verse number of the span
    private int mVerseNum;
    private int mType;
    private int mColor;

    public TagNoteSpan(int verseNum, int type){
        mVerseNum = verseNum;
        mType = type;
        // The two-argument form stores -1, so callers can tell that no color was given.
        mColor = -1;
    }

    public TagNoteSpan(int verseNum, int type, int color){
        mVerseNum = verseNum;
        mType = type;
        mColor = color;
    }

    public int getVerseNumber(){
        return mVerseNum;
    }

    public int getType(){
        return mType;
    }

    public int getColor(){
        return mColor;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
