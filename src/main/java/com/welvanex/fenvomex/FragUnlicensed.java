/*
 * Shows a plain screen for unlicensed use: onCreateView keeps the host activity in a public field,
 * reports the screen title "FragUnlicensed", and inflates frag_unlicensed without attaching it, so
 * the fragment framework adds it to the container.
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragUnlicensed extends STFragment {
    public FragmentActivity context;

    /**
     * Default constructor.
     */
    public FragUnlicensed() {
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        context = getActivity();
        setScreenTitle("FragUnlicensed");
        return pInflater.inflate(R.layout.frag_unlicensed, pContainer, false);
    }


}
