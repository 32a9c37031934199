/*
 * Callback that hands over a selected position along with the selected verse indexes, a verse-id
 * map, styled text and a Recordset.
 */
package com.welvanex.bible_memory.view_controllers;

import android.text.SpannableStringBuilder;

import com.welvanex.fenvomex.Recordset;

import java.util.ArrayList;
import java.util.HashMap;

public interface VerseSelectedListener {

    void onVerseSelected(int position, ArrayList<Integer> verseIndexList, HashMap<Integer, Integer> mVerseIdMap, SpannableStringBuilder spannableStringBuilder, Recordset recordset);
}
