package com.welvanex.fenvomex.onboarding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.welvanex.fenvomex.FragLogin;
import com.welvanex.fenvomex.FragSubscriptionUpgrade;
import com.welvanex.fenvomex.OnboardingState;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;
import com.welvanex.fenvomex.util.Logger;

/**
 * Base fragment for all onboarding screens providing common functionality
 * Handles state management, navigation, and logging of screen and button events
 */
public abstract class BaseOnboardingFragment extends STFragment {
    
    /**
     * Host activity, taken in onCreate; null until then and passed to every OnboardingState call
     * below.
     */
    protected FragmentActivity context;
    protected OnboardingData onboardingData;
    private static final String TAG = "BaseOnboardingFragment";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Built once per fragment instance from the host activity, so it needs the activity to be
        // attached in onCreate.
        onboardingData = new OnboardingData(context);
        
        // Clear the title for onboarding screens
        setTitle("");
        
        Logger.log(TAG, getClass().getSimpleName() + " created");
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The view is logged as shown and this fragment's step is written as current on every view
        // creation, including when it returns from the back stack.
        super.onViewCreated(view, savedInstanceState);
        
        // Track screen view
        trackScreenView();
        
        // Update current step in state
        updateCurrentStep();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Track screen exit
        trackScreenExit();
    }
    
    /**
     * Log screen view
     */
    protected void trackScreenView() {
        Logger.log(TAG, "Screen view: " + getAnalyticsScreenName());
    }
    
    /**
     * Log screen exit
     */
    protected void trackScreenExit() {
        Logger.log(TAG, "Screen exit: " + getAnalyticsScreenName());
    }
    
    /**
     * Log button tap
     * @param buttonName Name of the button tapped
     */
    protected void trackButtonTap(String buttonName) {
        Logger.log(TAG, "Button tap: " + buttonName + " on " + getAnalyticsScreenName());
    }
    
    /**
     * Navigate to next step in the onboarding flow
     */
    protected void navigateToNext() {
        OnboardingData.OnboardingStep currentStep = getOnboardingStep();
        OnboardingData.OnboardingStep nextStep = getNextStep(currentStep);
        
        Logger.log(TAG, "Navigating from " + currentStep + " to " + nextStep);
        
        // Both personalization steps open the same FragPersonalization, which records
        // PERSONALIZATION_STEP_1 as current.
        switch (nextStep) {
            case PERSONALIZATION_STEP_1:
            case PERSONALIZATION_STEP_2:
                navigateToPersonalization();
                break;
            case BIBLE_VERSION:
                navigateToBibleVersion();
                break;
            case SUBSCRIPTION:
                navigateToSubscription();
                break;
            case LOGIN:
                navigateToLogin();
                break;
            // Reached after LOGIN, or from any step not listed in getNextStep; it is also logged
            // as a "finish_onboarding" tap.
            case COMPLETE:
                finishOnboarding();
                break;
            default:
                Logger.log(TAG, "Unknown next step: " + nextStep);
                break;
        }
    }
    
    /**
     * Navigate to personalization section
     */
    protected void navigateToPersonalization() {
        // The step is saved before the transaction, so state and screen agree once the new
        // fragment shows.
        OnboardingState.setCurrentStep(context, OnboardingData.OnboardingStep.PERSONALIZATION_STEP_1);
        Utilities.transact(new FragPersonalization());
        Logger.log(TAG, "Navigate to personalization");
    }
    
    /**
     * Bible version selection is skipped; goes on to subscription
     */
    protected void navigateToBibleVersion() {
        // Jump to subscription which uses FragSubscriptionUpgrade
        Logger.log(TAG, "Skipping bible version, navigate to subscription");
        // BIBLE_VERSION has no screen of its own; it leads straight to FragSubscriptionUpgrade.
        navigateToSubscription();
    }
    
    /**
     * Navigate to subscription section
     */
    protected void navigateToSubscription() {
        OnboardingState.setCurrentStep(context, OnboardingData.OnboardingStep.SUBSCRIPTION);
        Utilities.transact(new FragSubscriptionUpgrade());
    }
    
    /**
     * Navigate to login/signup
     */
    protected void navigateToLogin() {
        OnboardingState.setCurrentStep(context, OnboardingData.OnboardingStep.LOGIN);
        Utilities.transact(new FragLogin());
    }
    
    /**
     * Skip to subscription section
     */
    protected void skipToSubscription() {
        trackButtonTap("skip_to_subscription");
        // navigateToSubscription then sets the current step to SUBSCRIPTION, after skipToFinal has
        // run.
        OnboardingState.skipToFinal(context);
        navigateToSubscription();
    }
    
    /**
     * Skip to login/signup
     */
    protected void skipToLogin() {
        trackButtonTap("skip_to_login");
        OnboardingState.setCurrentStep(context, OnboardingData.OnboardingStep.LOGIN);
        navigateToLogin();
    }
    
    /**
     * Finish onboarding
     */
    protected void finishOnboarding() {
        trackButtonTap("finish_onboarding");
        OnboardingState.finish(context);
    }
    
    /**
     * Get the next step in the onboarding flow
     */
    private OnboardingData.OnboardingStep getNextStep(OnboardingData.OnboardingStep currentStep) {
        // A null step throws NullPointerException here because Java switches on an enum. Every
        // other step maps to a later one, ending at COMPLETE, so navigation never loops.
        switch (currentStep) {
            case WELCOME:
                return OnboardingData.OnboardingStep.PERSONALIZATION_STEP_1;
            case PERSONALIZATION_STEP_1:
                return OnboardingData.OnboardingStep.PERSONALIZATION_STEP_2;
            case PERSONALIZATION_STEP_2:
                return OnboardingData.OnboardingStep.BIBLE_VERSION;
            case BIBLE_VERSION:
                return OnboardingData.OnboardingStep.SUBSCRIPTION;
            case SUBSCRIPTION:
                return OnboardingData.OnboardingStep.LOGIN;
            case LOGIN:
                return OnboardingData.OnboardingStep.COMPLETE;
            default:
                // COMPLETE and any step added later fall here and end the flow.
                return OnboardingData.OnboardingStep.COMPLETE;
        }
    }
    
    /**
     * Get the current onboarding step for this fragment
     * Must be implemented by subclasses
     */
    protected abstract OnboardingData.OnboardingStep getOnboardingStep();
    
    /**
     * Get the analytics screen name for this fragment
     * Must be implemented by subclasses
     */
    protected abstract String getAnalyticsScreenName();
    
    /**
     * Update the current step in onboarding state
     */
    private void updateCurrentStep() {
        // Whatever step the subclass reports becomes the stored current step, overwriting the
        // previous one.
        OnboardingData.OnboardingStep step = getOnboardingStep();
        OnboardingState.setCurrentStep(context, step);
    }
    
    /**
     * Button styling setup
     */
    protected void setupButtonStyling(Button button, boolean primary) {
        // A null button is ignored, so callers may pass the result of findViewById for a view that
        // may be absent.
        if (button == null) return;
        
        if (primary) {
            // Google red primary button
            button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                getResources().getColor(R.color.red_google)));
            button.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            // Secondary/outlined button
            button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                getResources().getColor(android.R.color.transparent)));
            button.setTextColor(getResources().getColor(R.color.red_google));
        }
        
        // Consistent button styling
        button.setAllCaps(false);
        // TextView.setTextSize(float) takes sp units.
        button.setTextSize(18);
        // A null typeface with BOLD gives the default font family in bold.
        button.setTypeface(null, android.graphics.Typeface.BOLD);
    }
    
    /**
     * Add haptic feedback and click tracking to button
     */
    protected void setButtonClickListener(View button, String buttonName, Runnable action) {
        // A null view gets no listener, and the action never runs.
        if (button == null) return;
        
        button.setOnClickListener(v -> {
            // Track button tap
            trackButtonTap(buttonName);
            
            // Add haptic feedback
            try {
                // Any vibration failure is caught and dropped, so the tap's action still runs.
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // VibrationEffect exists only from API 26; older devices use the long-based
                    // vibrate with the same 50 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(50);
                    }
                }
            } catch (Exception e) {
                // Ignore vibration errors
            }
            
            // Execute the action
            action.run();
        });
    }
    
    /**
     * Log that onboarding data was saved
     */
    protected void saveOnboardingData() {
        // Only writes a log line; nothing is persisted here.
        Logger.log(TAG, "Onboarding data saved");
    }
}
