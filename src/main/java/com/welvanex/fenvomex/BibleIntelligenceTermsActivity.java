/*
 * Shows the service's terms of use in a dialog-style activity. When started with
 * EXTRA_SHOW_AGREE_BUTTON set, it also asks the user to accept or decline them. The extra is read
 * in onCreate and then decides what the hooks overridden from BaseDialogActivity produce: whether
 * an "Agree" title action exists, and whether the agree and cancel buttons in the content are
 * shown. Either answer is stored as a boolean in the "BibleIntelligence" preferences and returned
 * to the caller as RESULT_OK or RESULT_CANCELED, and then the activity finishes. In agree mode,
 * leaving by Back or Up before answering counts as declining.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

public class BibleIntelligenceTermsActivity extends BaseDialogActivity {
    /**
     * Preference key in the "BibleIntelligence" preferences file; agreeTapped sets it to true and
     * cancelTapped sets it to false.
     */
    private static final String PREFS_TERMS_ACCEPTED = "HasAgreedToTerms";
    /**
     * This and DAILY_LIMIT appear only inside the terms text built by getTermsContent; nothing in
     * this class counts requests against them.
     */
    private static final int TRIAL_LIMIT = 3;
    private static final int DAILY_LIMIT = 50;

    /**
     * Callers set this intent extra to true to show the agree and cancel controls; when it is
     * absent the terms are shown read-only.
     */
    public static final String EXTRA_SHOW_AGREE_BUTTON = "show_agree_button";

    private boolean showAgreeButton = false;
    /**
     * Set once the user agrees or declines, so later Back or Up handling just closes the screen
     * instead of recording a decline.
     */
    private boolean hasRespondedToTerms = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the flag is already set if the base class's onCreate calls
        // the overridden hooks, such as getActionButton or onContentViewCreated.
        showAgreeButton = getIntent().getBooleanExtra(EXTRA_SHOW_AGREE_BUTTON, false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getDialogTitle() {
        return "Memory Bible";
    }

    @Override
    protected View getActionButton() {
        // In read-only mode this returns null, so no title action is supplied; in agree mode this
        // text view is a second way to accept, alongside the agree button in the content.
        if (showAgreeButton) {
            TextView actionText = new TextView(this);
            actionText.setText("Agree");
            actionText.setTextColor(getResources().getColor(R.color.colorAccent));
            // The one-argument setTextSize uses scaled pixels, while the padding below is in raw
            // pixels.
            actionText.setTextSize(16);
            actionText.setTypeface(actionText.getTypeface(), Typeface.BOLD);
            actionText.setPadding(16, 8, 16, 8);
            actionText.setOnClickListener(v -> agreeTapped());
            return actionText;
        }
        return null;
    }

    @Override
    protected void onContentViewCreated(View view) {
        TextView termsText = view.findViewById(R.id.terms_text);
        AppCompatButton agreeButton = view.findViewById(R.id.agree_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);

        // Set the terms content with HTML formatting
        termsText.setText(Html.fromHtml(getTermsContent(), Html.FROM_HTML_MODE_COMPACT));
        // Makes any links in the rendered HTML respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // Both buttons are null-checked, so a layout without them still shows the terms text.
        if (showAgreeButton) {
            if (cancelButton != null) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(true);
                cancelButton.setClickable(true);
                cancelButton.setOnClickListener(v -> cancelTapped());
            }

            if (agreeButton != null) {
                agreeButton.setVisibility(View.VISIBLE);
                agreeButton.setEnabled(true);
                agreeButton.setClickable(true);
                agreeButton.setOnClickListener(v -> agreeTapped());
            }
        } else {
            // GONE rather than INVISIBLE, so the hidden buttons take no space under the text.
            if (cancelButton != null) cancelButton.setVisibility(View.GONE);
            if (agreeButton != null) agreeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the terms as HTML for Html.fromHtml and inserts DAILY_LIMIT and TRIAL_LIMIT into the
     * usage section; with the current constants the text reads 50 and 3 requests.
     */
    private String getTermsContent() {
        return "<h1>Terms of Use</h1>" +
                "<p>Welcome to Bible Intelligence. We're excited to offer this innovative service that combines large language model (LLM) technology with Biblical wisdom. " +
                "By using this service, you agree to the following terms:</p>" +

                "<h2>1. Empowering Spiritual Growth</h2>" +
                "<p>Bible Intelligence is designed to support your personal spiritual journey. " +
                "We are excited to use the latest LLM technology to enhance Biblical understanding and foster meaningful connections with Scripture.</p>" +

                "<h2>2. Responsible Usage</h2>" +
                "<p>To ensure fair access and maintain service quality, we implement a daily limit of <strong>" + DAILY_LIMIT + "</strong> requests per user for subscribers to Bible Intelligence. " +
                "Other users receive a free trial of <strong>" + TRIAL_LIMIT + "</strong> requests. This helps us provide a consistent experience for all users " +
                "while promoting responsible usage of our service.</p>" +

                "<h2>3. Technology-Assisted Insights</h2>" +
                "<p>The system generates content based on extensive Biblical training. While not a substitute for human interpretation, " +
                "it offers valuable perspectives to enrich your Bible study. We encourage users to engage critically and verify insights " +
                "with trusted theological sources.</p>" +

                "<h2>4. Intellectual Property and Sharing</h2>" +
                "<p>The content generated is for personal enrichment only. " +
                "We encourage you to share the insights you gain in your communities, fostering discussions and spreading knowledge. " +
                "However, content generated by Biblical Intelligence is not for commercial use.</p>" +

                "<h2>5. Continuous Improvement</h2>" +
                "<p>We're committed to improving Bible Intelligence. We may update the service to provide better accuracy, " +
                "more features, or improved user experience. Your feedback is valuable in this process.</p>" +

                "<h2>6. Disclaimer and Limitation of Liability</h2>" +
                "<p>Bible Intelligence provides content for educational and informational purposes only. While we strive for accuracy, " +
                "the information generated may not always be correct or applicable to your situation. " +
                "We recommend verifying insights with trusted theological sources. By using this service, you agree that Bible Intelligence and its developers are not liable for any actions taken or decisions made based on the information provided.</p>" +

                "<p><em>By using Bible Intelligence, you agree to these terms and join us in using technology to deepen your understanding of the Bible.</em></p>";
    }

    private void agreeTapped() {
        // Save agreement to terms
        SharedPreferences prefs = getSharedPreferences("BibleIntelligence", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory preference is already updated
        // when setResult and finish run.
        prefs.edit().putBoolean(PREFS_TERMS_ACCEPTED, true).apply();
        hasRespondedToTerms = true;
        setResult(RESULT_OK);
        finish();
    }

    private void cancelTapped() {
        // User does not agree to terms, ensure this choice is also saved
        SharedPreferences prefs = getSharedPreferences("BibleIntelligence", Context.MODE_PRIVATE);
        // Stores an explicit false rather than removing the key, so a decline overwrites any
        // earlier acceptance.
        prefs.edit().putBoolean(PREFS_TERMS_ACCEPTED, false).apply();
        hasRespondedToTerms = true;
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Handle the up button as if cancel was pressed
            if (showAgreeButton && !hasRespondedToTerms) {
                cancelTapped();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Handle back button as if cancel was pressed
        if (showAgreeButton && !hasRespondedToTerms) {
            cancelTapped();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_terms;
    }
}
