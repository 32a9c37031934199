/*
 * Shows a full-screen translucent dialog asking the user to rate the app. The close button and a
 * tap on the root layout dismiss it, and the rate button opens the store listing and then
 * dismisses it. After a short delay from view creation, the in-app review flow is requested
 * through the Play Core review API. The flag and the isAdded checks keep this to one attempt per
 * instance and only while the fragment is attached.
 */
package com.welvanex.fenvomex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class FragHelpUsGrow extends DialogFragment {

    private static final String TAG = "FragHelpUsGrow";
    /**
     * Delay in milliseconds between view creation and the review request.
     */
    private static final long REVIEW_DELAY_MS = 1500;
    /**
     * Prevents a second review request if showReviewDialog is posted again.
     */
    private boolean isReviewFlowStarted = false;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_help_us_grow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton btnClose = view.findViewById(R.id.btn_close);
        // dismissAllowingStateLoss does not throw when the state has already been saved.
        btnClose.setOnClickListener(v -> dismissAllowingStateLoss());

        // Add click listener to dismiss when anywhere outside the content area is touched
        view.findViewById(R.id.root_layout).setOnClickListener(v -> {
            dismissAllowingStateLoss();
        });

        view.findViewById(R.id.btn_rate_play_store).setOnClickListener(v -> {
            openPlayStore();
            dismissAllowingStateLoss();
        });
        // The post can fire after the dialog has been dismissed, which is why showReviewDialog
        // checks isAdded.
        new Handler().postDelayed(this::showReviewDialog, REVIEW_DELAY_MS);
    }

    private void showReviewDialog() {
        // Skips the request if one has already started or the fragment is no longer attached.
        if (isReviewFlowStarted || !isAdded()) {
            return;
        }

        isReviewFlowStarted = true;

        Log.d(TAG, "Starting review flow");
        ReviewManager manager = ReviewManagerFactory.create(requireContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            // The request finishes asynchronously, so attachment is checked again before
            // requireActivity is used.
            if (task.isSuccessful() && isAdded()) {
                Log.d(TAG, "Review flow request successful");
                // Got the review flow info
                ReviewInfo reviewInfo = task.getResult();
                // The review UI is launched from the ReviewInfo returned by the request; its
                // outcome is only logged.
                Task<Void> flow = manager.launchReviewFlow(requireActivity(), reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    Log.d(TAG, "Review flow completed");
                });
                flow.addOnFailureListener(e ->
                        Log.e(TAG, "Review flow failed", e)
                );
            } else {
                Log.e(TAG, "Review flow request failed", task.getException());
            }
        });
    }

    private void openPlayStore() {
        if (!isAdded()) return;
        Log.d("package name", requireContext().getPackageName());
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market URI opens the store app directly.
            intent.setData(Uri.parse(
                    "market://details?id=com.welvanex.fenvomex"));
            // Lets the store start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If Play Store app is not available, open in browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // If no app handles the market URI, the same listing opens in a browser.
            intent.setData(Uri.parse(
                    "https://play.google.com/store/apps/details?id=com.welvanex.fenvomex"));
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset so the guard does not carry over once this instance is destroyed.
        isReviewFlowStarted = false;
    }
}
