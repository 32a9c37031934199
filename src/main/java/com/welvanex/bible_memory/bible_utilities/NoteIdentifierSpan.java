package com.welvanex.bible_memory.bible_utilities;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Carries a note number on a range of text without changing how it is drawn, because
 * updateDrawState leaves the paint untouched.
 */
public class NoteIdentifierSpan extends CharacterStyle {

    private int mNoteNumberID;

    public NoteIdentifierSpan(int noteNumID){
        mNoteNumberID = noteNumID;
    }

    public int getRef(){
        return mNoteNumberID;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
