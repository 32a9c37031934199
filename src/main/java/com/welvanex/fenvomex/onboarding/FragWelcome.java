/*
 * Shows the onboarding welcome screen: it inflates its layout, wires three buttons to the base
 * fragment's navigation calls and cycles an eight-line subtitle through a TextSwitcher.
 * onViewCreated binds the views first, then sets the listeners, then schedules the first subtitle
 * change, so the rotating Runnable always finds the switcher already bound. The Handler created in
 * onCreate is shared by the rotation and the teardown methods. Each button handler stops the
 * rotation before navigating, and onDestroyView and onDestroy empty the Handler's queue so no
 * pending post reaches a discarded view.
 */
package com.welvanex.fenvomex.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.util.Logger;

/**
 * Welcome screen fragment for the onboarding flow.
 */
public class FragWelcome extends BaseOnboardingFragment {
    private static final String TAG = "FragWelcome";

    // UI Components
    private TextSwitcher subtitleSwitcher;
    private Button btnStartMemorizing;
    private TextView btnLogin;
    private TextView btnSkipToApp;

    // Animation handling
    private int currentSubtitleIndex = 0;
    /**
     * Created in onCreate and set to null in onDestroy, which is why the methods that use it check
     * it for null first.
     */
    private Handler animationHandler;
    private Runnable subtitleAnimationRunnable;

    // Subtitle texts
    private final String[] subtitles = {
            "Memorizing Scripture is about to become your daily delight!",
            "The easy way to hide God's Word in your heart",
            "Where 'I could never memorize that' becomes 'I just did!'",
            "Watch Scripture memory go from your weakness to your superpower",
            "Where verses become treasures for life!",
            "Finally, Scripture memory that actually sticks",
            "Get ready to delight in the living Word!",
            "Bible memory for the rest of us!"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built with no Looper argument binds to the calling thread's Looper, here the
        // thread running onCreate, so the posted Runnable runs on the same thread that touches the
        // views.
        animationHandler = new Handler();

        Logger.log(TAG, "FragWelcome created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeViews(view);
        setupClickListeners();
        startSubtitleAnimation();

        Logger.log(TAG, "FragWelcome view created");
    }

    /**
     * Initialize all view references
     */
    private void initializeViews(View view) {
        subtitleSwitcher = view.findViewById(R.id.subtitle_switcher);
        btnStartMemorizing = view.findViewById(R.id.btn_start_memorizing);
        btnLogin = view.findViewById(R.id.btn_login);
        btnSkipToApp = view.findViewById(R.id.btn_skip_to_app);

        // Setup subtitle switcher
        subtitleSwitcher.removeAllViews();
        // A ViewSwitcher holds at most two children and setFactory adds two of its own, so any
        // children from the layout are removed first; both TextViews the factory returns share
        // secondary colour, size 18, centring and a two-line limit.
        subtitleSwitcher.setFactory(() -> {
            TextView textView = new TextView(getContext());
            textView.setTextColor(getResources().getColor(R.color.textColorSecondary));
            textView.setTextSize(18);
            textView.setGravity(android.view.Gravity.CENTER);
            textView.setMaxLines(2);
            return textView;
        });

        // Set initial subtitle
        if (subtitles.length > 0) {
            // Shows the first line at once, so the screen is not blank during the first 3-second
            // delay.
            subtitleSwitcher.setText(subtitles[0]);
        }

        // Initial button styling
        setupButtonStyling(btnStartMemorizing, true);
    }

    /**
     * Setup click listeners
     */
    private void setupClickListeners() {
        setButtonClickListener(btnStartMemorizing, "start_memorizing", this::onStartMemorizingClick);
        setButtonClickListener(btnLogin, "login", this::onLoginClick);
        setButtonClickListener(btnSkipToApp, "skip_to_app", this::onSkipToAppClick);
    }

    /**
     * Start the subtitle rotation animation
     */
    private void startSubtitleAnimation() {
        subtitleAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                // With one subtitle or none, nothing changes and the Runnable does not re-post
                // itself, so the loop ends after one run.
                if (subtitles.length > 1) {
                    // Advances and wraps around: with the eight subtitles, index 7 becomes (7 + 1)
                    // % 8 = 0, returning to the first line.
                    currentSubtitleIndex = (currentSubtitleIndex + 1) % subtitles.length;
                    subtitleSwitcher.setText(subtitles[currentSubtitleIndex]);
                    // The Runnable re-posts itself on each run, so the rotation continues until
                    // its callbacks are removed.
                    animationHandler.postDelayed(this, 3000); // Change every 3 seconds
                }
            }
        };
        // The first post is delayed as well, because subtitle 0 is already showing.
        animationHandler.postDelayed(subtitleAnimationRunnable, 3000);
    }

    /**
     * Stop the subtitle animation
     */
    private void stopSubtitleAnimation() {
        // Covers the cases where onDestroy has already nulled the handler or the rotation never
        // started.
        if (animationHandler != null && subtitleAnimationRunnable != null) {
            animationHandler.removeCallbacks(subtitleAnimationRunnable);
        }
    }

    /**
     * Handle Start Memorizing button click
     */
    private void onStartMemorizingClick() {
        Logger.log(TAG, "Start memorizing clicked");
        // Stopping before navigating keeps a pending run from changing the switcher after the user
        // leaves this screen.
        stopSubtitleAnimation();
        navigateToNext();
    }

    /**
     * Handle Login button click
     */
    private void onLoginClick() {
        Logger.log(TAG, "Login clicked");
        stopSubtitleAnimation();
        skipToLogin();
    }

    /**
     * Handle Skip to app button click
     */
    private void onSkipToAppClick() {
        Logger.log(TAG, "Skip to app clicked");
        stopSubtitleAnimation();
        // Skip to subscription screen
        skipToSubscription();
    }

    @Override
    public void onDestroyView() {
        // removeCallbacksAndMessages(null) empties the Handler's whole queue, not only the
        // rotation Runnable, because a later run would set text on a switcher whose view is being
        // destroyed.
        stopSubtitleAnimation();
        if (animationHandler != null) {
            animationHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Empties the queue once more and drops the Handler; the null checks elsewhere in this
        // class depend on this.
        if (animationHandler != null) {
            animationHandler.removeCallbacksAndMessages(null);
            animationHandler = null;
        }
        super.onDestroy();
    }

    @Override
    protected OnboardingData.OnboardingStep getOnboardingStep() {
        // Identifies this screen to the base fragment as the WELCOME step.
        return OnboardingData.OnboardingStep.WELCOME;
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "welcome";
    }

    /**
     * Factory method for creating FragWelcome instances
     */
    public static FragWelcome newInstance() {
        return new FragWelcome();
    }
}
