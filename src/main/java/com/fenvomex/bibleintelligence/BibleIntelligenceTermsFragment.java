/*
 * Embedded screen that shows the Bible Intelligence terms of use as fixed HTML, in one of two
 * modes chosen by a factory argument: an agreement mode with Cancel and Agree, or a view-only mode
 * with Close and the top X. Agree and Cancel first record the choice as a boolean in the
 * app-private SharedPreferences file named BibleIntelligence, then notify the host listener; Close
 * records nothing. It hides the ActivityMain toolbars while its view exists and asks ToolbarHelper
 * to restore them when the view is destroyed. Dismissal is left to the listener.
 */
package com.fenvomex.bibleintelligence;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;

/**
 * Bible Intelligence Terms Fragment
 * 
 * Shows and manages the Bible Intelligence terms of use as an embedded fragment.
 * Scrollable terms content with Cancel and Agree buttons.
 */
public class BibleIntelligenceTermsFragment extends STFragment {
    
    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    public static final String ARG_SHOW_AGREE_BUTTON = "show_agree_button";
    /**
     * Written to the SharedPreferences file BibleIntelligence, which is separate from the per-user
     * key kept by BibleIntelligence.setTermsAccepted.
     */
    private static final String PREFS_TERMS_ACCEPTED = "HasAgreedToTerms";
    /**
     * Both limits appear only inside the displayed terms text; nothing in this fragment counts or
     * enforces requests.
     */
    private static final int TRIAL_LIMIT = 3;
    private static final int DAILY_LIMIT = 50;
    
    /**
     * Agreed and cancelled come only from agreement mode, closed only from view-only mode.
     */
    public interface OnTermsActionListener {
        void onTermsAgreed();
        void onTermsCancelled();
        void onTermsClosed();
    }
    
    /**
     * Set by the host after construction and not kept in the arguments, so after the system
     * recreates the fragment, taps still write preferences but notify no one until it is set
     * again.
     */
    private OnTermsActionListener actionListener;
    /**
     * False gives view-only mode, which is also what a fragment without arguments or without the
     * key gets.
     */
    private boolean showAgreeButton = false;
    
    // Factory method
    public static BibleIntelligenceTermsFragment newInstance(boolean showAgreeButton) {
        BibleIntelligenceTermsFragment fragment = new BibleIntelligenceTermsFragment();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle so the mode survives the fragment being recreated.
        args.putBoolean(ARG_SHOW_AGREE_BUTTON, showAgreeButton);
        fragment.setArguments(args);
        return fragment;
    }
    
    public void setOnTermsActionListener(OnTermsActionListener listener) {
        this.actionListener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Terms of Use");
        
        if (getArguments() != null) {
            showAgreeButton = getArguments().getBoolean(ARG_SHOW_AGREE_BUTTON, false);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the terms content layout
        return inflater.inflate(R.layout.content_terms, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Hide activity toolbars for embedded fragment
        if (getActivity() instanceof ActivityMain) {
            ToolbarHelper.hideActivityToolbars((ActivityMain) getActivity());
        }
        
        // terms_text is used without a null check and must be in content_terms, while each button
        // lookup is optional and guarded below.
        TextView termsText = view.findViewById(R.id.terms_text);
        AppCompatButton agreeButton = view.findViewById(R.id.agree_button);
        Button cancelButton = view.findViewById(com.facebook.login.R.id.cancel_button);
        AppCompatButton topAgreeButton = view.findViewById(R.id.top_agree_button);
        ImageView closeButton = view.findViewById(R.id.btn_close);
        
        // Set terms text content
        String termsHtml = getTermsContent();
        // Compact mode joins headings and paragraphs with single line breaks; the limit constants
        // are already spliced into the string.
        termsText.setText(Html.fromHtml(termsHtml, Html.FROM_HTML_MODE_COMPACT));
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Show/hide Agree button based on context
        if (showAgreeButton) {
            // Show both cancel and agree buttons
            if (cancelButton != null) {
                // In agreement mode the bottom button is labelled Cancel and records a decline
                // instead of just closing.
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("Cancel");
                cancelButton.setOnClickListener(v -> cancelTapped());
            }
            
            if (agreeButton != null) {
                agreeButton.setVisibility(View.VISIBLE);
                agreeButton.setText("Agree");
                agreeButton.setOnClickListener(v -> agreeTapped());
            }
            
            if (topAgreeButton != null) {
                topAgreeButton.setVisibility(View.VISIBLE);
                topAgreeButton.setText("Agree");
                // Both the bottom and the top Agree button call agreeTapped, so either one records
                // acceptance.
                topAgreeButton.setOnClickListener(v -> agreeTapped());
            }
            
            // Hide close button when showing agree/cancel
            if (closeButton != null) {
                // The X is hidden so the on-screen choices are Cancel or Agree, each of which
                // writes a preference value.
                closeButton.setVisibility(View.GONE);
            }
        } else {
            // Just show cancel/close button
            if (cancelButton != null) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("Close");
                // The same button serves as Close here and calls closeTapped, which writes no
                // preference.
                cancelButton.setOnClickListener(v -> closeTapped());
            }
            
            // Hide agree buttons
            if (agreeButton != null) {
                // With the Agree buttons gone, acceptance cannot be recorded from a view-only
                // screen.
                agreeButton.setVisibility(View.GONE);
            }
            
            if (topAgreeButton != null) {
                topAgreeButton.setVisibility(View.GONE);
            }
            
            // Setup top close button (X)
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(v -> closeTapped());
            }
        }
    }
    
    private String getTermsContent() {
        // Fixed markup with DAILY_LIMIT and TRIAL_LIMIT spliced in, so the usage section reads 50
        // daily requests for subscribers and a 3-request trial for others; changing a constant
        // changes only this text.
        return "<h1>Terms of Use</h1>" +
                "<p>Welcome to Bible Intelligence. We're excited to offer this innovative service that combines large language model (LLM) technology with Biblical wisdom. By using this service, you agree to the following terms:</p>" +
                "<h2>1. Empowering Spiritual Growth</h2>" +
                "<p>Bible Intelligence is designed to support your personal spiritual journey. We are excited to use the latest LLM technology to enhance Biblical understanding and foster meaningful connections with Scripture.</p>" +
                "<h2>2. Responsible Usage</h2>" +
                "<p>To ensure fair access and maintain service quality, we implement a daily limit of <strong>" + DAILY_LIMIT + "</strong> requests per user for subscribers to Bible Intelligence. Other users receive a free trial of <strong>" + TRIAL_LIMIT + "</strong> requests. This helps us provide a consistent experience for all users while promoting responsible usage of our service.</p>" +
                "<h2>3. Technology-Assisted Insights</h2>" +
                "<p>The system generates content based on extensive Biblical training. While not a substitute for human interpretation, it offers valuable perspectives to enrich your Bible study. We encourage users to engage critically and verify insights with trusted theological sources.</p>" +
                "<h2>4. Intellectual Property and Sharing</h2>" +
                "<p>The content generated is for personal enrichment only. We encourage you to share the insights you gain in your communities, fostering discussions and spreading knowledge. However, content generated by Biblical Intelligence is not for commercial use.</p>" +
                "<h2>5. Continuous Improvement</h2>" +
                "<p>We're committed to improving Bible Intelligence. We may update the service to provide better accuracy, more features, or improved user experience. Your feedback is valuable in this process.</p>" +
                "<h2>6. Disclaimer and Limitation of Liability</h2>" +
                "<p>Bible Intelligence provides content for educational and informational purposes only. While we strive for accuracy, the information generated may not always be correct or applicable to your situation. We recommend verifying insights with trusted theological sources. By using this service, you agree that Bible Intelligence and its developers are not liable for any actions taken or decisions made based on the information provided.</p>" +
                "<p><em>By using Bible Intelligence, you agree to these terms and join us in using technology to deepen your understanding of the Bible.</em></p>";
    }
    
    /**
     * requireContext throws IllegalStateException if the fragment is detached when the tap
     * arrives; apply writes to disk in the background, but reads in this process see the new value
     * at once.
     */
    private void agreeTapped() {
        // Store that user has agreed to terms
        requireContext().getSharedPreferences("BibleIntelligence", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREFS_TERMS_ACCEPTED, true)
                .apply();
        
        Log.d("BibleIntelligenceTerms", "Terms agreed - letting back stack handle fragment restoration");
        // The listener runs after the preference is set, so a host reading HasAgreedToTerms in
        // onTermsAgreed sees true.
        if (actionListener != null) {
            actionListener.onTermsAgreed();
        }
    }
    
    /**
     * Stores an explicit false, overwriting any agreement recorded earlier by agreeTapped.
     */
    private void cancelTapped() {
        // Mark terms as declined
        requireContext().getSharedPreferences("BibleIntelligence", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREFS_TERMS_ACCEPTED, false)
                .apply();
        
        Log.d("BibleIntelligenceTerms", "Terms cancelled - letting back stack handle fragment restoration");
        if (actionListener != null) {
            actionListener.onTermsCancelled();
        }
    }
    
    private void closeTapped() {
        // Notify the listener
        Log.d("BibleIntelligenceTerms", "Terms closed - fragment will restore hidden fragments on destroy");
        // Notifies only; dismissal, and the toolbar restore that follows it in onDestroyView, are
        // up to the host.
        if (actionListener != null) {
            actionListener.onTermsClosed();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Ensure toolbars stay hidden when returning to terms
        if (getActivity() instanceof ActivityMain) {
            // Hidden again on each resume, not only in onViewCreated; the helper only changes
            // visibility, so repeating it has no other effect.
            ToolbarHelper.hideActivityToolbars((ActivityMain) getActivity());
        }
    }
    
    @Override
    public void onDestroyView() {
        Log.d("BibleIntelligenceTerms", "onDestroyView - letting Android handle fragment restoration naturally");
        
        // Simple toolbar restoration - no manual visibility fixes
        if (getActivity() instanceof ActivityMain) {
            // Runs before super.onDestroyView while the activity is still reachable; ToolbarHelper
            // skips the restore on a tablet in landscape.
            ToolbarHelper.handleToolbarRestoration((ActivityMain) getActivity());
        }
        
        super.onDestroyView();
    }
}
