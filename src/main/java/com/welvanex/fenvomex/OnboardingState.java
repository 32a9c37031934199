package com.welvanex.fenvomex;

import androidx.fragment.app.FragmentActivity;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.fenvomex.onboarding.OnboardingData;
import com.welvanex.fenvomex.util.Logger;

/**
 * Tracks onboarding progress and decides which fragment to start with.
 */
public class OnboardingState {

    private static final String TAG = "OnboardingState";
    /**
     * This is the stored preference key. Renaming it would send existing installs back into
     * onboarding.
     */
    private static final String IS_ON_BOARDING_DONE = "is_on_boarding_done";

    /**
     * Check if onboarding is in progress.
     * Also handles existing users who have data but no onboarding_done flag.
     */
    public static boolean inProcess(FragmentActivity activity) {
        boolean isDone = Preferences.getBoolean(IS_ON_BOARDING_DONE);

        // If flag is not set, check if there's existing user data from before onboarding existed
        if (!isDone) {
            // While the flag is false, this database query runs on every call.
            try {
                // Check if there are any existing users in the database
                String query = "SELECT count(*) FROM iPhoneUsers";
                // Any row in iPhoneUsers marks the install as one that predates onboarding.
                int userCount = DBAccess.getInstance(activity).GetRecordCount(query, true);

                if (userCount > 0) {
                    // Existing user(s) found - this is a pre-onboarding installation
                    // Silently mark onboarding as complete to skip flow
                    Logger.log(TAG, "Existing users found (" + userCount + "), skipping onboarding");
                    // Storing the flag means later calls skip the query.
                    Preferences.putBoolean(IS_ON_BOARDING_DONE, true);
                    return false;  // Onboarding is NOT in process
                }
            } catch (Exception e) {
                // Database might not be initialized yet (fresh install or new userDB)
                // This is expected for first-time installs
                Logger.log(TAG, "Error checking for users (likely fresh database): " + e.getMessage());
                // No existing data - treat as fresh install and start onboarding
                return true;  // Onboarding IS in process
            }
        }

        // This is also reached when the flag is false and the user count is zero, returning true.
        return !isDone;
    }

    /**
     * Mark onboarding as complete.
     */
    public static void finish(FragmentActivity activity) {
        Logger.log(TAG, "Finishing onboarding");
        Preferences.putBoolean(IS_ON_BOARDING_DONE, true);
        // The flag is written before the restart, so startup finds onboarding done and opens
        // FragMainMenu.
        Utilities.restart(activity);
    }

    /**
     * Get the current step in the flow.
     */
    public static OnboardingData.OnboardingStep getCurrentStep(FragmentActivity activity) {
        // inProcess may write the done flag as a side effect.
        if (!inProcess(activity)) {
            return OnboardingData.OnboardingStep.COMPLETE;
        }

        OnboardingData onboardingData = new OnboardingData(activity);
        return onboardingData.getCurrentStep();
    }

    /**
     * Advance to the next step.
     */
    public static void setCurrentStep(FragmentActivity activity, OnboardingData.OnboardingStep step) {
        OnboardingData onboardingData = new OnboardingData(activity);
        onboardingData.setCurrentStep(step);
        Logger.log(TAG, "Advanced to step: " + step);
    }

    /**
     * Skip to final step.
     */
    public static void skipToFinal(FragmentActivity activity) {
        // Skipping lands on SUBSCRIPTION, not on COMPLETE, so onboarding stays in process until
        // finish is called.
        setCurrentStep(activity, OnboardingData.OnboardingStep.SUBSCRIPTION);
        Logger.log(TAG, "Skipped to final step");
    }

    /**
     * Reset onboarding state.
     */
    public static void reset(FragmentActivity activity) {
        Logger.log(TAG, "Resetting onboarding state");
        // When iPhoneUsers has rows, the next inProcess call sets the flag back to true. So a
        // reset only restarts onboarding on an empty user table.
        Preferences.putBoolean(IS_ON_BOARDING_DONE, false);
        OnboardingData onboardingData = new OnboardingData(activity);
        onboardingData.clear();
    }

    /**
     * Determine which fragment to show on startup.
     * Returns the fragment class name to launch.
     */
    public static String getStartingFragmentClass(FragmentActivity activity) {
        // When onboarding is in process, getCurrentStep calls inProcess again, so the user-count
        // query runs twice.
        if (!inProcess(activity)) {
            // Onboarding complete - show main menu
            return "FragMainMenu";
        }

        OnboardingData.OnboardingStep currentStep = getCurrentStep(activity);

        // These are bare class names, not package-qualified. Steps not listed, including COMPLETE,
        // fall through to FragWelcome.
        switch (currentStep) {
            // Both personalization steps open the same fragment.
            case PERSONALIZATION_STEP_1:
                // Personalized Help (Step 1 of 2)
                return "FragPersonalization";
            case PERSONALIZATION_STEP_2:
                // Personalized Help (Step 2 of 2)
                return "FragPersonalization";
            case BIBLE_VERSION:
                return "FragBibleVersion";
            case SUBSCRIPTION:
                return "FragSubscriptionUpgrade";
            case LOGIN:
                return "FragLogin";
            default:
                return "FragWelcome";
        }
    }

    /**
     * Check if we should use the new personalization flow.
     */
    public static boolean shouldUseNewFlow(FragmentActivity activity) {
        // Always use the new flow
        return true;
    }
}
