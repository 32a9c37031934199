/*
 * Read-only embedded screen that shows the Bible Intelligence privacy policy as fixed HTML and
 * passes close taps to a host listener. While its view exists it keeps the ActivityMain toolbars
 * hidden, hiding them when the view is created and again on every resume. When the view is torn
 * down it asks ToolbarHelper to bring them back, which that helper skips on landscape tablets. The
 * fragment never removes itself: dismissing it is left to whoever receives onPrivacyClosed.
 */
package com.fenvomex.bibleintelligence;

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

import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;

/**
 * Bible Intelligence Privacy Fragment
 *
 * Shows and manages the Bible Intelligence privacy policy as an embedded fragment.
 * Scrollable privacy content with Close button - purely for viewing.
 */
public class BibleIntelligencePrivacyFragment extends STFragment {
    
    /**
     * Implemented by the host to dismiss this screen; called for both the bottom Close button and
     * the top X.
     */
    public interface OnPrivacyActionListener {
        void onPrivacyClosed();
    }
    
    /**
     * Held only in this field, not in the arguments, so a fragment recreated by the system has no
     * listener until the host sets it again, and close taps then do nothing.
     */
    private OnPrivacyActionListener actionListener;
    
    // Factory method
    public static BibleIntelligencePrivacyFragment newInstance() {
        return new BibleIntelligencePrivacyFragment();
    }
    
    public void setOnPrivacyActionListener(OnPrivacyActionListener listener) {
        this.actionListener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Privacy Policy");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the privacy content layout
        return inflater.inflate(R.layout.content_privacy, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Hide activity toolbars for embedded fragment
        if (getActivity() instanceof ActivityMain) {
            // Hidden here so the policy gets the whole screen; the matching restore happens in
            // onDestroyView.
            ToolbarHelper.hideActivityToolbars((ActivityMain) getActivity());
        }
        
        // privacy_text is used without a null check, so content_privacy must contain it; both
        // close controls are optional and checked before use.
        TextView privacyText = view.findViewById(R.id.privacy_text);
        Button closeButton = view.findViewById(R.id.close_button);
        ImageView topCloseButton = view.findViewById(R.id.top_close_button);
        
        // Set privacy text content
        String privacyHtml = getPrivacyContent();
        // FROM_HTML_MODE_COMPACT separates block elements with single line breaks; this
        // Html.fromHtml overload needs API level 24.
        privacyText.setText(Html.fromHtml(privacyHtml, Html.FROM_HTML_MODE_COMPACT));
        // LinkMovementMethod makes any link spans in the rendered text respond to taps and lets
        // the view scroll its text.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Setup bottom Close button
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> closeTapped());
        }
        
        // Setup top Close button (X)
        if (topCloseButton != null) {
            topCloseButton.setOnClickListener(v -> closeTapped());
        }
    }
    
    private String getPrivacyContent() {
        // Fixed markup for the five policy sections; it is read only by onViewCreated, so edits
        // here change what is displayed and nothing else.
        return "<h1><strong>Privacy Policy</strong></h1>" +
                "<p>The following details apply specifically to the <strong>Bible Intelligence</strong> subscription feature in the Bible Memory App.</p>" +
                "<h2>1. Information Collected for Bible Intelligence Feature</h2>" +
                "<p>• The Bible Intelligence feature allows users to request commentary on selected Bible verses. When using this feature, the only data sent to our external Large Language Model (LLM) service is the <strong>verse reference(s)</strong> you have chosen for commentary. No other personal information or data related to your account or usage is shared with the LLM service provider.</p>" +
                "<h2>2. Off-Device Processing</h2>" +
                "<p>• The Bible Intelligence feature operates entirely <strong>off-device</strong>, meaning that the Large Language Model (LLM)-powered commentary is generated externally from your device, through secure API requests. This ensures the efficiency and scalability of the feature while maintaining the security of your personal data.</p>" +
                "<h2>3. Data Privacy and Security</h2>" +
                "<p>• All verse reference data passed to the LLM service is securely transmitted and processed. We do not share, sell, or store this data beyond what is necessary to deliver the requested commentary. No personally identifiable information (such as your username or email) is ever shared with the LLM service.</p>" +
                "<h2>4. Consent and Control</h2>" +
                "<p>• By using the Bible Intelligence feature, you consent to the transmission of the selected verse references to our LLM service provider for the purpose of generating commentary. You can choose which verses to submit, and no additional information will be sent without your explicit interaction.</p>" +
                "<h2>5. Policy Updates</h2>" +
                "<p>• Any updates or changes to the Bible Intelligence feature or this policy will be reflected in future versions of this document. Please check back periodically for updates.</p>";
    }
    
    /**
     * Only notifies; the fragment stays in place until the listener's owner removes it, and the
     * toolbar restore then follows from onDestroyView.
     */
    private void closeTapped() {
        // Notify the listener
        Log.d("BibleIntelligencePrivacy", "Privacy closed - fragment will restore hidden fragments on destroy");
        if (actionListener != null) {
            actionListener.onPrivacyClosed();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Ensure toolbars stay hidden when returning to privacy
        if (getActivity() instanceof ActivityMain) {
            // hideActivityToolbars only changes visibility, so calling it again on each resume has
            // no other effect.
            ToolbarHelper.hideActivityToolbars((ActivityMain) getActivity());
        }
    }
    
    @Override
    public void onDestroyView() {
        Log.d("BibleIntelligencePrivacy", "onDestroyView - letting Android handle fragment restoration naturally");
        
        // Simple toolbar restoration - no manual visibility fixes
        if (getActivity() instanceof ActivityMain) {
            // Run before super.onDestroyView while getActivity is still attached; on a tablet in
            // landscape the helper leaves the toolbars hidden.
            ToolbarHelper.handleToolbarRestoration((ActivityMain) getActivity());
        }
        
        super.onDestroyView();
    }
}
