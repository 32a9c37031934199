/*
 * Callback that receives a parsed chapter's styled text and its notes, grouped under string keys.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.text.SpannableStringBuilder;

import java.util.HashMap;
import java.util.List;

public interface ChapterCompleteListener {
    void onComplete(SpannableStringBuilder text, HashMap<String, List<ChapterParser.Note>> notes);
}
