package com.welvanex.fenvomex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

/**
 * Helper class for managing notification setup and permission flow.
 * Provides methods to request permissions, show explanatory dialogs,
 * and handle permission results.
 */
public class NotificationSetupHelper {
    
    /**
     * Permission and activity results come back tagged with these codes, so the two values must
     * stay distinct.
     */
    public static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    public static final int REQUEST_EXACT_ALARM_PERMISSION = 1002;

    // String constants for user-facing text
    private static final String BUTTON_ENABLE_NOTIFICATIONS = "Enable Notifications";
    private static final String BUTTON_NOT_NOW = "Not Now";
    private static final String BUTTON_GRANT_PERMISSION = "Grant Permission";
    private static final String BUTTON_CANCEL = "Cancel";
    private static final String BUTTON_YES_ENABLE = "Yes, Enable";
    private static final String BUTTON_NO_THANKS = "No Thanks";
    private static final String BUTTON_OPEN_SETTINGS = "Open Settings";
    private static final String BUTTON_SKIP = "Skip";

    private static final String TOAST_REMINDERS_ENABLED = "Review reminders enabled!";
    private static final String TOAST_REMINDERS_APPROXIMATE = "Review reminders enabled with approximate timing!";
    private static final String TOAST_ENABLE_IN_SETTINGS = "You can enable notifications later in Settings";

    private static final String TITLE_DAILY_REMINDERS = "Daily Review Reminders";
    private static final String TITLE_PERMISSION_REQUIRED = "Notification Permission Required";
    private static final String TITLE_ENABLE_REMINDERS = "Enable Review Reminders";
    private static final String TITLE_EXACT_ALARM = "Precise Timing Permission";

    private static final String MESSAGE_DAILY_REMINDERS = "Get gentle daily reminders to review your memorized verses and build lasting Scripture memory habits.";
    private static final String MESSAGE_PERMISSION_REQUIRED = "We need permission to continue sending your daily Scripture review reminders.";
    private static final String MESSAGE_ENABLE_REMINDERS = "Daily reminders help you stay consistent with Scripture memorization. Would you like to enable them?";
    private static final String MESSAGE_EXACT_ALARM = "For accurate reminder timing, we need permission to schedule exact alarms.";
    private static final String MESSAGE_SETTINGS_GUIDANCE = "To receive review reminders, please enable notifications in your device settings.";

    private static final String TITLE_SETTINGS_GUIDANCE = "Enable Notifications in Settings";
    private static final String TOAST_SETTINGS_GUIDANCE = "Enable notifications in Settings to receive review reminders";

    // Trigger constants for context determination
    public static final String TRIGGER_REVIEW_COMPLETED = "REVIEW_COMPLETED";
    /**
     * Trigger values must equal the literals compared in NotificationPermissionManager.
     * TRIGGER_REVIEW_COMPLETED matches neither list there.
     */
    public static final String TRIGGER_FIRST_VERSE = "FIRST_VERSE";
    public static final String TRIGGER_USER_SETTINGS = "USER_SETTINGS";
    public static final String TRIGGER_NOTIFICATION_TIME_SET = "NOTIFICATION_TIME_SET";
    public static final String TRIGGER_VERSE_COMPLETED = "VERSE_COMPLETED";
    
    /**
     * Shows an explanatory dialog about notifications and requests permission.
     * Should be called from a meaningful user context (not immediately on app start).
     *
     * @param context Application context
     * @param triggerReason Description of why notification setup is being triggered
     */
    public static void handleNotificationSetup(Context context, String triggerReason) {
        // Handle permission upgrade for existing users first
        if (NotificationPermissionManager.needsPermissionUpgrade()) {
            // The flag is cleared before the prompt, so the upgrade prompt appears at most once.
            // This holds even when the context is not an Activity and nothing is shown.
            NotificationPermissionManager.clearPermissionUpgradeFlag();
            showPermissionRequiredPrompt(context, triggerReason);
            return;
        }

        NotificationPermissionManager.PermissionState currentState = NotificationPermissionManager.getPermissionState(context);

        // Every PermissionState value has a case, so there is no default.
        switch (currentState) {
            // This reschedules on every call while both permissions are held.
            case GRANTED:
                // Permissions are fine - just ensure alarms are scheduled
                ScriptureBrain.getInstance(context).setReviewNotification();
                break;

            case NEVER_ASKED:
                // Only VERSE_COMPLETED, FIRST_VERSE and USER_SETTINGS prompt a first-time user.
                // Any other trigger does nothing.
                if (NotificationPermissionManager.isHighEngagementContext(triggerReason)) {
                    showFirstTimePermissionPrompt(context, triggerReason);
                }
                break;

            case DENIED_ONCE:
                // True for USER_SETTINGS and NOTIFICATION_TIME_SET.
                if (NotificationPermissionManager.isUserRequestedContext(triggerReason)) {
                    // User explicitly wants notifications, show second try
                    showSecondChancePermissionPrompt(context);
                } else {
                    // Passive logic - show settings guidance instead of permission prompt spam
                    if (!NotificationPermissionManager.hasSettingsGuidanceBeenShown()) {
                        // For passive triggers, guidance is shown at most once.
                        showSettingsGuidance(context, triggerReason);
                    }
                }
                break;

            case DENIED_PERMANENTLY:
            case REVOKED:
                // For permanent denial or revoked permissions, show settings guidance
                // only if user explicitly requested it OR guidance hasn't been shown before
                if (NotificationPermissionManager.isUserRequestedContext(triggerReason) 
                    || !NotificationPermissionManager.hasSettingsGuidanceBeenShown()) {
                    
                    // User-requested triggers show guidance every time. Other triggers show it
                    // only until it has been shown once.
                    showSettingsGuidance(context, triggerReason);
                }
                break;
        }
    }
    
    /**
     * Shows the first-time permission request dialog with clear explanation.
     */
    private static void showFirstTimePermissionPrompt(Context context, String triggerReason) {
        // Without an Activity nothing is shown or recorded, so the state stays NEVER_ASKED.
        if (!(context instanceof Activity)) {
            return;
        }

        new AlertStacked(context)
                .setTitle(TITLE_DAILY_REMINDERS)
                .setMessage(MESSAGE_DAILY_REMINDERS)
                .setPositiveButton(BUTTON_ENABLE_NOTIFICATIONS, (dialog, which) -> {
                    requestNotificationPermission((Activity) context);
                })
                .setNegativeButton(BUTTON_NOT_NOW, (dialog, which) -> {
                    // Setting both flags makes getPermissionState return DENIED_ONCE unless
                    // notifications had worked before.
                    NotificationPermissionManager.markPermissionRequested();
                    // Recording the denial here keeps later passive triggers from showing this
                    // prompt again.
                    NotificationPermissionManager.markPermissionDenied();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shows a permission prompt for users who were previously working but need upgrade.
     */
    private static void showPermissionRequiredPrompt(Context context, String triggerReason) {
        if (!(context instanceof Activity)) {
            return;
        }

        new AlertStacked(context)
                .setTitle(TITLE_PERMISSION_REQUIRED)
                .setMessage(MESSAGE_PERMISSION_REQUIRED)
                .setPositiveButton(BUTTON_GRANT_PERMISSION, (dialog, which) -> {
                    requestNotificationPermission((Activity) context);
                })
                .setNegativeButton(BUTTON_NOT_NOW, (dialog, which) -> {
                    // Mark as denied so we show graceful fallback
                    NotificationPermissionManager.markPermissionDenied();
                })
                .setCancelable(false)
                .show();
    }
    
    /**
     * Shows a second-chance permission dialog for users who denied once.
     */
    private static void showSecondChancePermissionPrompt(Context context) {
        // This dialog is cancelable, and dismissing it records nothing, so the state stays
        // DENIED_ONCE.
        if (!(context instanceof Activity)) {
            return;
        }

        new AlertStacked(context)
                .setTitle(TITLE_ENABLE_REMINDERS)
                .setMessage(MESSAGE_ENABLE_REMINDERS)
                .setPositiveButton(BUTTON_YES_ENABLE, (dialog, which) -> {
                    requestNotificationPermission((Activity) context);
                })
                .setNegativeButton(BUTTON_NO_THANKS, (dialog, which) -> {
                    NotificationPermissionManager.markPermissionDenied();
                })
                .show();
    }
    
    /**
     * Shows a guidance dialog directing users to system settings.
     */
    private static void showSettingsGuidance(Context context, String triggerReason) {
        // Mark that we've shown guidance to avoid repeated prompts
        NotificationPermissionManager.markSettingsGuidanceShown();

        if (context instanceof Activity) {
            new AlertStacked(context)
                    .setTitle(TITLE_SETTINGS_GUIDANCE)
                    .setMessage(MESSAGE_SETTINGS_GUIDANCE)
                    .setPositiveButton(BUTTON_OPEN_SETTINGS, (dialog, which) -> {
                        openNotificationSettings(context);
                    })
                    .setNegativeButton(BUTTON_CANCEL, null)
                    .show();
        } else {
            // For non-activity contexts, show a toast instead
            Toast.makeText(context, TOAST_SETTINGS_GUIDANCE, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Requests POST_NOTIFICATIONS permission (Android 13+).
     * Should be called from an Activity context.
     */
    public static void requestNotificationPermission(Activity activity) {
        // The request is recorded before the system dialog, so a request left unanswered still
        // counts as asked.
        NotificationPermissionManager.markPermissionRequested();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The outcome arrives later in the activity's result callback with
            // REQUEST_NOTIFICATION_PERMISSION. It is not handled here.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION);
        } else {
            // Pre-Android 13 doesn't need explicit permission, but we should handle the flow
            onPermissionGranted(activity);
        }
    }
    
    /**
     * Requests exact alarm permission (Android 12+).
     * Should be called when user grants notification permission.
     */
    public static void requestExactAlarmPermission(Activity activity) {
        // Below API 31 this does nothing and no result is delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            // The package URI makes the system screen open on this app's entry.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_EXACT_ALARM_PERMISSION);
        }
    }
    
    /**
     * Opens the system notification settings for the app.
     */
    private static void openNotificationSettings(Context context) {
        Intent intent = new Intent();
        // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist from API 26. Older versions
        // fall back to the app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        
        if (context instanceof Activity) {
            context.startActivity(intent);
        } else {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    
    /**
     * Called when notification permission is granted.
     * Handles the next step in the flow (exact alarm permission if needed).
     */
    public static void onPermissionGranted(Context context) {
        // The grant is recorded first, so the state reads GRANTED-related flags even if the
        // exact-alarm step is skipped.
        NotificationPermissionManager.markPermissionGranted();

        // Create all notification channels now that we have permission
        NotificationChannelController.createAll(context);

        // Check if we need exact alarm permission (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !NotificationPermissionManager.hasExactAlarmPermission(context)) {

            // With a non-Activity context and no exact-alarm permission, this falls through to
            // schedule anyway and still shows the enabled toast.
            if (context instanceof Activity) {
                showExactAlarmPermissionPrompt((Activity) context);
                return;
            }
        }

        // Everything granted - schedule notifications
        ScriptureBrain.getInstance(context).setReviewNotification();
        Toast.makeText(context, TOAST_REMINDERS_ENABLED, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Shows a prompt explaining exact alarm permission.
     */
    private static void showExactAlarmPermissionPrompt(Activity activity) {
        // This dialog is cancelable. Dismissing it schedules nothing.
        new AlertStacked(activity)
                .setTitle(TITLE_EXACT_ALARM)
                .setMessage(MESSAGE_EXACT_ALARM)
                .setPositiveButton(BUTTON_GRANT_PERMISSION, (dialog, which) -> {
                    // Nothing here schedules after the user returns from the settings screen.
                    requestExactAlarmPermission(activity);
                })
                .setNegativeButton(BUTTON_SKIP, (dialog, which) -> {
                    // Schedule with approximate timing
                    ScriptureBrain.getInstance(activity).setReviewNotification();
                    Toast.makeText(activity, TOAST_REMINDERS_APPROXIMATE, Toast.LENGTH_SHORT).show();
                })
                .show();
    }
    
    /**
     * Handles permission denial.
     */
    public static void onPermissionDenied(Context context, boolean permanentlyDenied) {
        // The denial is recorded before any guidance, in both branches.
        NotificationPermissionManager.markPermissionDenied();
        
        if (permanentlyDenied) {
            // User permanently denied - show settings guidance
            showSettingsGuidance(context, "PERMISSION_DENIED_PERMANENT");
        } else {
            // User just denied - show a gentle toast
            Toast.makeText(context, TOAST_ENABLE_IN_SETTINGS, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Attempts to schedule notifications with existing permissions.
     * Returns true if successful, false if permissions are missing.
     */
    public static boolean scheduleNotificationsSilently(Context context) {
        // When a permission is missing, nothing is prompted or recorded.
        if (NotificationPermissionManager.hasAllRequiredPermissions(context)) {
            ScriptureBrain.getInstance(context).setReviewNotification();
            return true;
        }
        return false;
    }
}
