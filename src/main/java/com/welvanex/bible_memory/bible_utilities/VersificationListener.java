/*
 * Callback that receives the built SpannableStringBuilder, a map of string-keyed span data maps,
 * and lists of ChapterParser.Note keyed by strings.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.text.SpannableStringBuilder;

import java.util.HashMap;
import java.util.List;

public interface VersificationListener {
    void onComplete(SpannableStringBuilder ssb, HashMap<String, HashMap<String, Object>> spans,
                    HashMap<String, List<ChapterParser.Note>> notes);
}
