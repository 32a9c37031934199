/*
 * Static accessors over the shared Preferences store for the Bible Intelligence feature: an on/off
 * switch, a per-user terms-accepted flag and a divider position, plus a subscription check handed
 * to SubscriptionStatusManager. Each getter reads the store on every call, so a value set anywhere
 * is seen by the next read.
 */
package com.fenvomex.bibleintelligence;

import android.content.Context;
import android.util.Log;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.fenvomex.SubscriptionStatusManager;
import com.welvanex.fenvomex.Utilities;

/**
 * Bible Intelligence Management Class
 * Handles persistence and state management for Bible Intelligence features
 * Uses Preferences.java for simple preference storage
 */
public class BibleIntelligence {

    // Preference Keys
    private static final String KEY_ENABLED = "BibleIntelligenceEnabled";
    private static final String KEY_TERMS_ACCEPTED_PREFIX = "BibleIntelligenceTermsAccepted_";
    private static final String KEY_DIVIDER_POSITION = "BibleIntelligenceDividerPosition";

    // State Management
    public static boolean isEnabled() {
        // With nothing stored yet the feature counts as enabled.
        return Preferences.getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(boolean enabled) {
        Preferences.putBoolean(KEY_ENABLED, enabled);
    }

    // Terms Management - Stored per user
    public static boolean isTermsAccepted(Context context) {
        String userName = Utilities.getUserName(context);
        // The key ends with the user name from Utilities, so a user "reader1" gets
        // BibleIntelligenceTermsAccepted_reader1; each user's flag reads false until set under
        // that same name.
        String userSpecificKey = KEY_TERMS_ACCEPTED_PREFIX + userName;
        return Preferences.getBoolean(userSpecificKey, false);
    }

    public static void setTermsAccepted(Context context, boolean accepted) {
        String userName = Utilities.getUserName(context);
        String userSpecificKey = KEY_TERMS_ACCEPTED_PREFIX + userName;
        Preferences.putBoolean(userSpecificKey, accepted);
    }

    // UI State Management
    public static float getDividerPosition() {
        // The position is kept as thousandths in an int: 0.4567 is saved as 456 and read back as
        // 0.456, so digits past the third are lost; with nothing saved it reads 0.0.
        return Preferences.getInt(KEY_DIVIDER_POSITION, 0) / 1000.0f;
    }

    public static void setDividerPosition(float position) {
        Preferences.putInt(KEY_DIVIDER_POSITION, (int)(position * 1000));
    }

    // Subscription Status - using SubscriptionStatusManager
    public static boolean isSubscribed(Context context) {
        if (context != null) {
            try {
                boolean hasIntelligenceAccess = SubscriptionStatusManager.hasIntelligenceAccess(context);
                boolean hasActiveSubscription = SubscriptionStatusManager.hasActiveSubscription(context);
                Log.d("BibleIntelligence", "DEBUG isSubscribed: hasIntelligenceAccess=" + hasIntelligenceAccess + ", hasActiveSubscription=" + hasActiveSubscription);
                // Only intelligence access decides the result; the active-subscription value is
                // fetched just for the debug log.
                return hasIntelligenceAccess;
            } catch (Exception e) {
                Log.e("BibleIntelligence", "Error checking Intelligence subscription status: " + e.getMessage());
                // A null context or any exception from the status manager counts as not
                // subscribed.
                return false;
            }
        }
        return false;
    }
}
