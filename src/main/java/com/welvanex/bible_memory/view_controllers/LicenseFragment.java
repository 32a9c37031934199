/*
 * Shows the license text of the current Bible translation and records its acceptance. init() asks
 * Versification to load the text with this fragment as listener, and the result arrives in
 * onComplete. A tap on the accept text stores the acceptance flag under the key
 * BibleControllerFragment checks, then swaps this screen for the memory Bible pager. txtLicense
 * must be bound before onComplete runs, which init() ensures by binding it before starting the
 * load.
 */
package com.welvanex.bible_memory.view_controllers;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvanex.bible_memory.bible_utilities.ChapterParser;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.bible_utilities.VersificationListener;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

import java.util.HashMap;
import java.util.List;

public class LicenseFragment extends STFragment implements VersificationListener, View.OnClickListener {

    /**
     * Both views are set in init() and used by later callbacks, so neither holds a value before
     * onCreateView runs.
     */
    private TextView txtLicense, txtAccept;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setTitle(getString(R.string.my_bible_item_sub_title));
        return init(inflater.inflate(R.layout.fragment_bible_license, container, false));
    }

    private View init(View inflatedView) {
        txtLicense = inflatedView.findViewById(R.id.txt_license);
        txtAccept = inflatedView.findViewById(R.id.txt_accept);
        txtAccept.setOnClickListener(this);
        // Starts the load after both views are bound and the click listener is set, so onComplete
        // can write into txtLicense.
        Versification.getInstance().loadBibleChapter(0, -1, null, this);
        return inflatedView;
    }

    /**
     * Writes true under the translation id plus "LicenseAccepted", then moves to the pager with
     * replaceFragment rather than the pushFragment used elsewhere.
     */
    private void acceptLicense() {
        Utilities.SavePreferenceBoolean(Versification.getInstance().getCurrentBibleTranslationId().concat("LicenseAccepted"), true, getContext());
        BottomNavigationController.getInstance().replaceFragment(new MemoryBiblePagerFragment());
    }

    @Override
    public void onComplete(SpannableStringBuilder spanChapterText, HashMap<String, HashMap<String, Object>> notesMap, HashMap<String, List<ChapterParser.Note>> crossReferencesMap) {
        // toString() drops any spans, so the license appears as plain text; the notes and
        // cross-reference maps are not used here.
        txtLicense.setText(spanChapterText.toString());
    }

    @Override
    public void onClick(View v) {
        acceptLicense();
    }
}
