package com.welvanex.fenvomex;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.welvanex.android.extensions.Preferences;

/**
 * Manages notification permission state tracking with SharedPreferences.
 * Provides a centralized way to track user permission decisions and determine
 * appropriate permission prompts or graceful degradation strategies.
 */
public class NotificationPermissionManager {
    
    /**
     * These strings are the stored preference keys, so renaming one drops the saved state of
     * existing installs and they fall back to the defaults.
     */
    private static final String PREF_PERMISSION_REQUESTED = "NotificationPermissionRequested";
    private static final String PREF_PERMISSION_DENIED = "NotificationPermissionDenied";
    private static final String PREF_NOTIFICATIONS_WERE_WORKING = "NotificationsWereWorking";
    private static final String PREF_LAST_VERSION_CODE = "LastVersionCode";
    private static final String PREF_NEEDS_PERMISSION_UPGRADE = "NeedsPermissionUpgrade";
    private static final String PREF_SETTINGS_GUIDANCE_SHOWN = "NotificationSettingsGuidanceShown";
    
    /**
     * GRANTED comes only from the live system checks. The other four states come from the stored
     * flags, which nothing in this class ever deletes.
     */
    public enum PermissionState {
        NEVER_ASKED,        // First time or fresh install
        GRANTED,           // All permissions granted
        DENIED_ONCE,       // User said no once (can try again later)
        DENIED_PERMANENTLY, // User denied after notifications had been working
        REVOKED            // Was granted before, now revoked
    }
    
    /**
     * Determines the current permission state based on actual system permissions
     * and stored preference history.
     * 
     * @param context Application context
     * @return Current permission state
     */
    public static PermissionState getPermissionState(Context context) {
        // If both required permissions are granted, we have full functionality
        if (hasAllRequiredPermissions(context)) {
            // Live permissions take precedence: a stored denial is ignored while both permissions
            // are held, and it is not cleared here.
            return PermissionState.GRANTED;
        }
        
        // Check stored state to determine why permissions are missing
        boolean wasAsked = Preferences.getBoolean(PREF_PERMISSION_REQUESTED, false);
        // All three flags default to false, so an install that has never written them resolves to
        // NEVER_ASKED.
        boolean wasDenied = Preferences.getBoolean(PREF_PERMISSION_DENIED, false);
        boolean werePreviouslyWorking = Preferences.getBoolean(PREF_NOTIFICATIONS_WERE_WORKING, false);
        
        // If never asked and never worked, this is first time
        if (!wasAsked && !werePreviouslyWorking) {
            return PermissionState.NEVER_ASKED;
        }
        
        // If the user denied, distinguish "denied once" vs "denied permanently"
        if (wasDenied) {
            // At this point wasAsked or werePreviouslyWorking is already true. So this branch is
            // taken exactly when notifications never worked, and wasAsked is always true inside
            // it.
            if (wasAsked && !werePreviouslyWorking) {
                // Never had working notifications and user said no once
                return PermissionState.DENIED_ONCE;
            } else {
                // Notifications were working before and the user denied since
                return PermissionState.DENIED_PERMANENTLY;
            }
        }
        
        // If we weren't denied but missing permissions, classify as revoked
        if (werePreviouslyWorking || wasAsked) {
            // No denial is recorded, yet a permission is missing. For example, the flags were set
            // by a grant or a request and the permission is no longer held.
            return PermissionState.REVOKED;
        }
        
        // Never asked and never working
        return PermissionState.NEVER_ASKED;
    }
    
    /**
     * Checks if POST_NOTIFICATIONS permission is granted (Android 13+).
     */
    public static boolean hasNotificationPermission(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions count
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Pre-Android 13, notification permission is granted by default
            return true;
        }
        
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Checks if exact alarm permission is granted (Android 12+).
     */
    public static boolean hasExactAlarmPermission(Context context) {
        // AlarmManager.canScheduleExactAlarms exists only from API 31, so this guard must stay
        // ahead of the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Pre-Android 12, exact alarms are granted by default
            return true;
        }
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A missing AlarmManager is treated as no permission, not as an error.
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }
    
    /**
     * Checks if all permissions required for scheduled exact notifications are granted.
     */
    public static boolean hasAllRequiredPermissions(Context context) {
        // Both checks must pass. Below API 31 both return true, so the result there is always
        // true.
        return hasNotificationPermission(context) && hasExactAlarmPermission(context);
    }
    
    /**
     * Marks that a permission request has been initiated.
     */
    public static void markPermissionRequested() {
        // This flag is only ever set to true and is never reset. Once asked, the state can never
        // return to NEVER_ASKED from stored data.
        Preferences.putBoolean(PREF_PERMISSION_REQUESTED, true);
    }
    
    /**
     * Marks that permissions were denied by the user.
     */
    public static void markPermissionDenied() {
        Preferences.putBoolean(PREF_PERMISSION_DENIED, true);
    }
    
    /**
     * Marks that permissions were successfully granted and notifications are now working.
     */
    public static void markPermissionGranted() {
        // PREF_PERMISSION_REQUESTED is left set. If the permission is lost later, the state
        // becomes REVOKED rather than NEVER_ASKED.
        Preferences.putBoolean(PREF_PERMISSION_DENIED, false);
        Preferences.putBoolean(PREF_NOTIFICATIONS_WERE_WORKING, true);
    }
    
    /**
     * Handles migration for existing users during app updates.
     * Detects when app has been updated and notification features have been added.
     * 
     * @param context Application context
     */
    public static void handleExistingUserMigration(Context context) {
        // The version-code check stores the new code itself, so migration runs at most once per
        // version increase.
        if (isFirstRunOfNewVersion(context)) {
            migrateExistingUsers(context);
        }
    }
    
    /**
     * Migrates existing users who already have notification preferences configured.
     * If they have notifications set up but don't have proper permissions, 
     * we need to prompt them for the new permission model.
     */
    private static void migrateExistingUsers(Context context) {
        // Check if user has existing notification preferences
        int frequency = Preferences.getInt("NotificationFrequency", -1);
        // -1 marks a value that was never stored. These keys must match the ones the notification
        // settings write.
        int timeHour = Preferences.getInt("NotificationTimeHour", -1);
        
        // If user has configured notifications before (frequency or time set)
        if (frequency != -1 || timeHour != -1) {
            // They were an existing user - mark that notifications were working
            Preferences.putBoolean(PREF_NOTIFICATIONS_WERE_WORKING, true);
            
            // If they don't have current permissions, flag for graceful re-prompting
            if (!hasAllRequiredPermissions(context)) {
                // handleNotificationSetup consumes this flag and clears it before showing its
                // prompt.
                Preferences.putBoolean(PREF_NEEDS_PERMISSION_UPGRADE, true);
            }
        }
    }
    
    /**
     * Checks if this is the first run after an app update.
     */
    private static boolean isFirstRunOfNewVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;
            
            // The default of 0 makes the first call on any install return true. For example,
            // stored 0 and current 57 returns true and stores 57; a later call with 57 returns
            // false.
            int lastVersionCode = Preferences.getInt(PREF_LAST_VERSION_CODE, 0);
            
            if (currentVersionCode > lastVersionCode) {
                // The new code is stored before returning, so a second call in the same version
                // returns false.
                Preferences.putInt(PREF_LAST_VERSION_CODE, currentVersionCode);
                return true;
            }
        } catch (Exception e) {
            // If we can't get version info, assume not first run
        }
        // This is also reached when the version is unchanged or lower, as after a downgrade.
        return false;
    }
    
    /**
     * Checks if this upgraded user needs permission re-prompting.
     */
    public static boolean needsPermissionUpgrade() {
        return Preferences.getBoolean(PREF_NEEDS_PERMISSION_UPGRADE, false);
    }
    
    /**
     * Clears the permission upgrade flag after successful prompting.
     */
    public static void clearPermissionUpgradeFlag() {
        Preferences.putBoolean(PREF_NEEDS_PERMISSION_UPGRADE, false);
    }
    
    /**
     * Determines if the current user action presents the best opportunity to request permissions.
     * 
     * @param triggeringAction Description of what action triggered this check
     * @return true if this is a high-engagement moment for permission requests
     */
    public static boolean isHighEngagementContext(String triggeringAction) {
        // High engagement contexts based on user actions and app state
        return "VERSE_COMPLETED".equals(triggeringAction) ||
               "FIRST_VERSE".equals(triggeringAction) || 
               "USER_SETTINGS".equals(triggeringAction);
    }
    
    /**
     * Determines if this is a user-requested action vs passive logic.
     * User-requested actions should show prompts directly, while passive
     * logic (like app startup) should show guidance instead.
     * 
     * @param triggeringAction Description of what action triggered this check
     * @return true if this was directly requested by user interaction
     */
    public static boolean isUserRequestedContext(String triggeringAction) {
        // USER_SETTINGS counts as both high-engagement and user-requested. NOTIFICATION_TIME_SET
        // counts only as user-requested.
        return "USER_SETTINGS".equals(triggeringAction) ||
               "NOTIFICATION_TIME_SET".equals(triggeringAction);
    }
    
    /**
     * Checks if settings guidance has already been shown to the user
     * to avoid nagging them repeatedly.
     * 
     * @return true if settings guidance was already shown
     */
    public static boolean hasSettingsGuidanceBeenShown() {
        // Within this class, only markSettingsGuidanceShown writes this flag, and only to true.
        return Preferences.getBoolean(PREF_SETTINGS_GUIDANCE_SHOWN, false);
    }
    
    /**
     * Marks that settings guidance has been shown to the user.
     */
    public static void markSettingsGuidanceShown() {
        Preferences.putBoolean(PREF_SETTINGS_GUIDANCE_SHOWN, true);
    }
}
