/*
 * Dialog-style activity that shows a fixed HTML privacy notice for the Bible Intelligence feature
 * inside the shared dialog frame. BaseDialogActivity.onCreate calls getDialogTitle,
 * getActionButton and getContentLayoutId while building the frame. It then calls
 * onContentViewCreated with the inflated content, where the notice text is rendered. Both the
 * header ✕ and the content's close button end the activity with finish.
 */
package com.welvanex.fenvomex;

import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog activity for viewing the Bible Intelligence Privacy Policy.
 * Extends BaseDialogActivity to use the standard dialog layout.
 */
public class BibleIntelligencePrivacyActivity extends BaseDialogActivity {
    
    @Override
    protected String getDialogTitle() {
        // The title is a literal string rather than a string resource, so it is not localized.
        return "Bible Intelligence";
    }
    
    @Override
    protected View getActionButton() {
        // Create X button
        TextView closeButton = new TextView(this);
        // The close control is a TextView showing a ✕ glyph. setPadding takes raw pixels, not dp.
        closeButton.setText("✕");
        closeButton.setTextColor(getResources().getColor(R.color.colorAccent));
        closeButton.setTextSize(18);
        closeButton.setTypeface(closeButton.getTypeface(), Typeface.BOLD);
        closeButton.setPadding(16, 8, 16, 8);
        closeButton.setOnClickListener(v -> finish());
        return closeButton;
    }
    
    @Override
    protected int getContentLayoutId() {
        return R.layout.content_privacy;
    }
    
    @Override
    protected void onContentViewCreated(View contentView) {
        // Get references to the content views
        TextView privacyText = contentView.findViewById(R.id.privacy_text);
        // R.layout.content_privacy must contain privacy_text and close_button, otherwise the calls
        // below fail on null.
        Button closeButton = contentView.findViewById(R.id.close_button);
        
        // Set the privacy policy content (HTML formatted)
        String htmlContent = getPrivacyContent();
        // This fromHtml overload with FROM_HTML_MODE_COMPACT exists only from API level 24.
        privacyText.setText(Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_COMPACT));
        
        // Make links clickable (if HTML contains links)
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Set up close button listener in content area
        closeButton.setOnClickListener(v -> finish());
    }
    
    /**
     * Returns the Bible Intelligence privacy policy content in HTML format.
     */
    private String getPrivacyContent() {
        // The notice is a heading, an intro paragraph and five numbered sections, each an h2
        // followed by a single bullet paragraph.
        return "<h1><strong>Privacy Policy</strong></h1>" +
                "<p>The following details apply specifically to the <strong>Bible Intelligence</strong> subscription feature in the Bible Memory App.</p>" +
                "<h2>1. Information Collected for Bible Intelligence Feature</h2>" +
                "<p>• The Bible Intelligence feature allows users to request commentary on selected Bible verses. " +
                "When using this feature, the only data sent to our external Large Language Model (LLM) service is the <strong>verse reference(s)</strong> " +
                "you have chosen for commentary. No other personal information or data related to your account or usage is shared with the LLM service provider.</p>" +
                "<h2>2. Off-Device Processing</h2>" +
                "<p>• The Bible Intelligence feature operates entirely <strong>off-device</strong>, meaning that the " +
                "Large Language Model (LLM)-powered commentary is generated externally from your device, through secure API requests. This ensures " +
                "the efficiency and scalability of the feature while maintaining the security of your personal data.</p>" +
                "<h2>3. Data Privacy and Security</h2>" +
                "<p>• All verse reference data passed to the LLM service is securely transmitted and processed. We do not share, sell, " +
                "or store this data beyond what is necessary to deliver the requested commentary. No personally identifiable information " +
                "(such as your username or email) is ever shared with the LLM service.</p>" +
                "<h2>4. Consent and Control</h2>" +
                "<p>• By using the Bible Intelligence feature, you consent to the transmission of the selected verse references " +
                "to our LLM service provider for the purpose of generating commentary. You can choose which verses to submit, and no additional " +
                "information will be sent without your explicit interaction.</p>" +
                "<h2>5. Policy Updates</h2>" +
                "<p>• Any updates or changes to the Bible Intelligence feature or this policy will be reflected in future versions of this " +
                "document. Please check back periodically for updates.</p>";
    }
}
