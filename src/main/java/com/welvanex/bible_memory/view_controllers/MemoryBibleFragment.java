package com.welvanex.bible_memory.view_controllers;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;

public class MemoryBibleFragment extends STFragment {

    private FragmentActivity context;
    private TextView txtTest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored when the fragment is created.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_memory_bible, container, false);
        txtTest = view.findViewById(R.id.txt_title);
        createSpanText();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void createSpanText() {
        // The three leading newlines move the notice down inside the TextView.
        SpannableString spanString = new SpannableString("\n\n\nNew American Standard Bible Update\nCopyright © 1960, 1962, 1963, 1968, 1971, 1972,\n1973, 1975, 1977, 1995 by The Lockman Foundation\nAll rights reserved\nwww.lockman.org");
        // The span covers index 0 to the full length, so every line is centered, including the
        // blank ones; flag 0 sets no special span behavior.
        spanString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spanString.length(), 0);
        txtTest.setText(spanString);
    }
}
