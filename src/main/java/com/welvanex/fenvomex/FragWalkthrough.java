/*
 * Shows the walkthrough page used inside the welcome pager. onCreate sets a walkthrough title and
 * the screen title "Walkthrough", and onCreateView later replaces both with the app name and
 * "FragWalkthrough".
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragWalkthrough extends STFragment {
    private FragmentActivity context;
    private View vFragWalkthrough;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setTitle(getResources().getString(R.string.walkthrough_title));
        setScreenTitle("Walkthrough");
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        // These calls run after onCreate, so their values replace the ones set there.
        setScreenTitle("FragWalkthrough");
        vFragWalkthrough = pInflater.inflate(R.layout.frag_walkthrough, pContainer, false);
        setTitle(getResources().getString(R.string.app_name));
        return vFragWalkthrough;
    }


}
