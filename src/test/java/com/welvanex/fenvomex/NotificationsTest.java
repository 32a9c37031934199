/*
 * Robolectric tests for review reminders cover the settings screen, the scheduled alarm and the
 * notification it posts. They also cover the dialogs that ask for notification permission and the
 * channels made on a locale change. Before each test, a fresh ActivityMain is built with
 * onboarding marked done. Helpers grant permissions, reach the shadow AlarmManager and
 * NotificationManager, and tap RecyclerView rows. After each action the tests call
 * FlashCardsTest.idleUntil so posted work runs, then check Preferences, the next scheduled alarm,
 * posted notifications and the dialogs shown.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.android.extensions.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Jobs U1–U4: reminder settings, the scheduled reminder, the permission asks and the channels. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Rebuilt before every test and shared by the helpers below.
     */
    private ActivityMain a;

    @Before
    public void start() {
        Preferences.putBoolean("is_on_boarding_done", true);
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The condition is always true. The call serves only as the same settle step used after
        // every action in this class.
        FlashCardsTest.idleUntil(() -> true);
    }

    /**
     * Grants the notification permission to the application and lets the shadow AlarmManager
     * report that exact alarms are allowed.
     */
    private void grantBoth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(a.getSystemService(AlarmManager.class));
    }

    private NotificationManager notifications() {
        return a.getSystemService(NotificationManager.class);
    }

    /**
     * The list scrolls first because findViewHolderForAdapterPosition finds only rows that are
     * laid out.
     */
    private static void tapRow(RecyclerView list, int row) {
        list.scrollToPosition(row);
        FlashCardsTest.idleUntil(() -> true);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        FlashCardsTest.idleUntil(() -> true);
    }

    /**
     * getChildAt counts laid-out children, not adapter positions, so this matches the row only
     * while the list is scrolled to the top.
     */
    private static String rowValue(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.txt_value)).getText().toString();
    }

    // Home -> Settings -> Notifications
    private void openNotificationSettings() {
        a.findViewById(R.id.action_home).performClick();
        FlashCardsTest.idleUntil(() -> true);
        ((ViewGroup) a.findViewById(R.id.menuContainer)).getChildAt(4).performClick();
        FlashCardsTest.idleUntil(() -> true);
        ListView settings = a.findViewById(R.id.listView);
        // The settings list is searched by title, so the Notifications entry is found wherever it
        // sits.
        for (int i = 0; i < settings.getChildCount(); i++)
            if (a.getString(R.string.settings_menu_notifications).equals(((TextView) settings.getChildAt(i).findViewById(R.id.tvMenuItem)).getText().toString()))
                settings.performItemClick(settings.getChildAt(i), i, i);
        FlashCardsTest.idleUntil(() -> true);
        assertTrue(FlashCardsTest.current() instanceof FragNotificationSettings);
    }

    // A weekday three days on and a time, as a person picks them
    @Test
    public void reminderSettingsPickWeekdayAndTime() {
        grantBoth();
        openNotificationSettings();
        assertEquals("Daily", rowValue(a.findViewById(R.id.rv_preferences), 0));

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, and (d + 2) % 7 + 1 is three days later. On a
        // Tuesday (3) it gives 6, Friday; on a Saturday (7) it gives 3, Tuesday. The same number
        // serves as the option row, the stored preference and the alarm's expected weekday.
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 2) % 7 + 1;
        tapRow(a.findViewById(R.id.rv_preferences), 0);
        tapRow(a.findViewById(R.id.rv_options), weekday);
        assertEquals(weekday, Preferences.getInt("NotificationFrequency"));
        assertEquals(a.getResources().getStringArray(R.array.notification_frequencies)[weekday], rowValue(a.findViewById(R.id.rv_preferences), 0));

        tapRow(a.findViewById(R.id.rv_preferences), 1);
        TimePicker picker = a.findViewById(R.id.timePicker);
        // 23:05 is picked and shown on the row as "11:05 PM".
        picker.setCurrentHour(23);
        picker.setCurrentMinute(5);
        a.findViewById(R.id.btn_done).performClick();
        FlashCardsTest.idleUntil(() -> true);
        assertEquals(23, Preferences.getInt("NotificationTimeHour"));
        assertEquals(5, Preferences.getInt("NotificationTimeMinute"));
        assertEquals("11:05 PM", rowValue(a.findViewById(R.id.rv_preferences), 1));

        Calendar at = Calendar.getInstance();
        // The next alarm must fall on the picked weekday at 23:05 and lie in the future.
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(weekday, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
    }

    // Without the exact-alarm permission the screen lists an Exact Alarms row, which opens the system's request
    @Test
    public void exactAlarmsRowOpensTheRequest() {
        grantBoth();
        // Exact alarms are taken back after grantBoth, so only the notification permission remains
        // and the last row becomes Exact Alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        openNotificationSettings();
        RecyclerView rows = a.findViewById(R.id.rv_preferences);
        tapRow(rows, rows.getAdapter().getItemCount() - 1);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, request.getAction());
        assertEquals("package:" + a.getPackageName(), request.getDataString());
    }

    // Without the notification permission the system page opens; coming back still without it closes the screen
    @Test
    public void reminderSettingsWithoutPermissionOpenSystemPage() {
        a.findViewById(R.id.action_home).performClick();
        FlashCardsTest.idleUntil(() -> true);
        // Opens the screen directly with no permission granted, so it at once starts the system
        // notification page for a result.
        Utilities.transact(new FragNotificationSettings());
        FlashCardsTest.idleUntil(() -> true);
        Intent page = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.getAction());
        // Returning with result code 0 while still lacking the permission sends the user back to
        // the main menu.
        shadowOf(a).receiveResult(page, 0, null);
        FlashCardsTest.idleUntil(() -> true);
        assertTrue(FlashCardsTest.current() instanceof FragMainMenu);
    }

    // The alarm fires with a verse due: the reminder names it and opens review in ActivityMain
    @Test
    public void dueVerseReminderOpensReview() {
        grantBoth();
        FlashCardsTest.verse(a, ScriptureBrain.getInstance(a).createCategory("Lazarus", "", ""), "35", "Jesus wept.", "1");
        // Schedules the reminder alarm, and firing it delivers its intent as the system would.
        ScriptureBrain.getInstance(a).setReviewNotification();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        FlashCardsTest.idleUntil(() -> true);

        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("reminders", n.getChannelId());
        assertEquals("John 11:35", shadowOf(n).getContentText().toString());
        assertNotNull(alarms().peekNextScheduledAlarm()); // the next one is set
        // The tap intent carries source "notification". A new ActivityMain started with it lands
        // on FragMemorize.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("notification", open.getStringExtra("source"));

        Robolectric.buildActivity(ActivityMain.class, open).setup();
        FlashCardsTest.idleUntil(() -> true);
        assertTrue(FlashCardsTest.current() instanceof FragMemorize);
    }

    @Test
    public void reminderRules() {
        grantBoth();
        FlashCardsTest.verse(a, ScriptureBrain.getInstance(a).createCategory("Lazarus", "", ""), "35", "Jesus wept.", "7"); // due in 5 days
        ScriptureBrain.getInstance(a).setReviewNotification();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        FlashCardsTest.idleUntil(() -> true);
        // Nothing is due, so the alarm posts no notification.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertNotNull(alarms().peekNextScheduledAlarm()); // rescheduled all the same

        // Frequency 8 stops scheduling entirely.
        Preferences.putInt("NotificationFrequency", 8); // "Never"
        ScriptureBrain.getInstance(a).setReviewNotification();
        assertNull(alarms().peekNextScheduledAlarm());

        Preferences.putInt("NotificationFrequency", 0);
        ShadowAlarmManager.setCanScheduleExactAlarms(false); // an inexact daily alarm instead
        ScriptureBrain.getInstance(a).setReviewNotification();
        // With frequency back at 0 and no exact-alarm permission, a repeating alarm with a one-day
        // interval is set instead.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().getIntervalMs());
    }

    // Typing a verse to the end is the moment the code picks to ask for notifications
    @Test
    public void completedVerseAsksForNotifications() throws Exception {
        FlashCardsTest.verse(a, ScriptureBrain.getInstance(a).createCategory("Lazarus", "", ""), "35", "Jesus wept.", "1");
        FlashCardsTest.openCollection(a);
        ((RecyclerView) a.findViewById(R.id.list)).getChildAt(0).performClick();
        FlashCardsTest.idleUntil(() -> true);
        EditText input = a.findViewById(R.id.txtInput);
        // Keys are appended one at a time with a 60 ms gap, settling after each.
        for (String key : new String[]{"j", "w", "j", "1", "1", "3", "5"}) {
            Thread.sleep(60); // keys closer than 50 ms are not graded
            input.append(key);
            FlashCardsTest.idleUntil(() -> true);
        }
        Dialog ask = null; // under the badge just earned
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && AccountsTest.withText(d.getWindow().getDecorView(), "Daily Review Reminders") != null) ask = d;
        AccountsTest.withText(ask.getWindow().getDecorView(), "Enable Notifications").performClick();
        // The click asks the system for POST_NOTIFICATIONS under the helper's request code.
        assertEquals(NotificationSetupHelper.REQUEST_NOTIFICATION_PERMISSION, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        grantBoth(); // the person allows it
        // The grant is delivered by hand. A toast, a scheduled alarm and the GRANTED state follow.
        a.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        FlashCardsTest.idleUntil(() -> true);
        assertEquals("Review reminders enabled!", ShadowToast.getTextOfLatestToast());
        assertNotNull(alarms().peekNextScheduledAlarm());
        assertEquals(NotificationPermissionManager.PermissionState.GRANTED, NotificationPermissionManager.getPermissionState(a));
    }

    @Test
    public void permissionAsksFollowWhatThePersonSaid() {
        // Same-object comparison with the latest dialog shows that REVIEW_COMPLETED opened no new
        // dialog.
        Dialog rate = ShadowDialog.getLatestDialog();
        NotificationSetupHelper.handleNotificationSetup(a, "REVIEW_COMPLETED"); // not a moment to ask
        assertTrue(rate == ShadowDialog.getLatestDialog());
        NotificationSetupHelper.handleNotificationSetup(a, "VERSE_COMPLETED");
        // "Not Now" records DENIED_ONCE.
        FlashCardsTest.tapDialogButton("Not Now");
        assertEquals(NotificationPermissionManager.PermissionState.DENIED_ONCE, NotificationPermissionManager.getPermissionState(a));

        NotificationSetupHelper.handleNotificationSetup(a, "VERSE_COMPLETED"); // guidance once, then quiet
        assertTrue(FlashCardsTest.dialogText().contains("Enable Notifications in Settings"));
        Dialog guidance = ShadowDialog.getLatestDialog();
        // A third VERSE_COMPLETED shows nothing new.
        NotificationSetupHelper.handleNotificationSetup(a, "VERSE_COMPLETED");
        assertTrue(guidance == ShadowDialog.getLatestDialog());
        // USER_SETTINGS asks again despite the earlier refusal.
        NotificationSetupHelper.handleNotificationSetup(a, "USER_SETTINGS"); // asked for: a second chance
        assertTrue(FlashCardsTest.dialogText().contains("Enable Review Reminders"));

        // A denied result then opens a new dialog pointing to Settings.
        a.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        FlashCardsTest.idleUntil(() -> true);
        assertTrue(ShadowDialog.getLatestDialog() != guidance); // "don't ask again": pointed to Settings
        assertTrue(FlashCardsTest.dialogText().contains("Enable Notifications in Settings"));
    }

    // An update finds reminders set up without today's permissions: the next moment asks again
    @Test
    public void existingUserWithRemindersIsAskedAfterUpdate() {
        // Daily reminders plus an old LastVersionCode make the second ActivityMain detect that a
        // permission upgrade is needed.
        Preferences.putInt("NotificationFrequency", 0);
        Preferences.putInt("LastVersionCode", 1);
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertTrue(NotificationPermissionManager.needsPermissionUpgrade());
        // REVIEW_COMPLETED, which otherwise does not ask, now shows the required-permission dialog
        // and clears the upgrade flag.
        NotificationSetupHelper.handleNotificationSetup(a, "REVIEW_COMPLETED");
        assertTrue(FlashCardsTest.dialogText().contains("Notification Permission Required"));
        assertFalse(NotificationPermissionManager.needsPermissionUpgrade());
    }

    // The system announces a new language: both channels exist, only reminders make noise
    @Test
    public void localeChangeCreatesChannels() {
        a.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        FlashCardsTest.idleUntil(() -> true);
        assertEquals(a.getString(R.string.review_notification_channel), notifications().getNotificationChannel("reminders").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications().getNotificationChannel("reminders").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications().getNotificationChannel(NotificationChannelController.ID.AUDIO).getImportance());
        // Exactly the reminders channel and the AUDIO channel exist afterwards.
        assertEquals(2, notifications().getNotificationChannels().size());
    }
}
