/*
 * Shows the walkthrough review page used inside the welcome pager. onCreate sets a review title
 * and the screen title "Walkthrough Review"; onCreateView later replaces them with the app name
 * and "FragWalkthrough".
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragWalkthroughReview extends STFragment {
    private FragmentActivity context;
    private View vFragWalkthroughReview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setTitle(getResources().getString(R.string.walk_review_title));
        setScreenTitle("Walkthrough Review");
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        // Runs after onCreate, so the screen title ends up as "FragWalkthrough" and the toolbar
        // title as the app name.
        setScreenTitle("FragWalkthrough");
        vFragWalkthroughReview = pInflater.inflate(R.layout.frag_walkthrough_review, pContainer, false);
        setTitle(getResources().getString(R.string.app_name));
        return vFragWalkthroughReview;
    }


}
