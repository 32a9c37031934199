package com.welvanex.fenvomex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.welvanex.android.support.PendingIntentCompat;

/**
 * Every alarm delivery ends by trying to reschedule, whether or not a notification was shown.
 */
public class NotificationReceiver extends BroadcastReceiver {

	/**
	 * The fixed ID means each reminder replaces the previous one instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * CANCEL_CURRENT with a fixed request code cancels the earlier PendingIntent, so only the
	 * newest reminder's tap target is live.
	 */
	private static final int PENDING_INTENT_REQUEST_CODE = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		ScriptureBrain instance = ScriptureBrain.getInstance(context);
		Recordset prioritizedMemoryVerses = instance
				.getPrioritizedMemoryVerses();

		// A reminder is shown only when a verse exists and the first row's priority is not above
		// zero. A non-numeric priority throws NumberFormatException.
		if ((prioritizedMemoryVerses.recordCount != 0)
				&& !(Float.parseFloat(prioritizedMemoryVerses.getRow(0)
						.getData("priority")) > 0)) {
			intent.getExtras().getString("alarm_message");

			Intent launchingIntent = new Intent(context, ActivityMain.class);
			launchingIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
			// The launched activity can read this extra to tell a notification launch from a
			// normal start.
			launchingIntent.putExtra("source", "notification");

			PendingIntent pIntent = PendingIntent.getActivity(context,
					PENDING_INTENT_REQUEST_CODE, launchingIntent,
					PendingIntentCompat.CANCEL_CURRENT);

			String strLine = prioritizedMemoryVerses.getRow(0).getData(
					"reference");

			// On API 26 and above the notification is posted only if a channel with the ID
			// "reminders" already exists.
			Notification noti = new NotificationCompat.Builder(context, "reminders")
					.setSmallIcon(R.mipmap.ic_launcher).setCategory("reminder")
					.setContentTitle(context.getString(R.string.review_notification_title)).setContentText(strLine)
					.setContentIntent(pIntent).setDefaults(Notification.DEFAULT_SOUND).setPriority(Notification.PRIORITY_DEFAULT)
					.setColor(context.getResources().getColor(R.color.colorAccent))
					.setAutoCancel(true).build();

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.notify(NOTIFICATION_ID, noti);
			}

			// Only reschedule if we have permissions (graceful degradation)
			rescheduleNotificationIfNeeded(context);
		} else {
			// No notification to show, but still reschedule for next time if we have permissions
			rescheduleNotificationIfNeeded(context);
		}
	}
	
	/**
	 * Reschedules the next alarm only if exact alarm permission is granted.
	 * This enables graceful degradation when permissions are missing.
	 */
	private void rescheduleNotificationIfNeeded(Context context) {
		// Only exact-alarm permission is checked, so the alarm chain continues even without
		// POST_NOTIFICATIONS. Without exact-alarm permission the chain stops until
		// setReviewNotification is called elsewhere.
		if (NotificationPermissionManager.hasExactAlarmPermission(context)) {
			// Have permissions - reschedule normally
			ScriptureBrain instance = ScriptureBrain.getInstance(context);
			instance.setReviewNotification();
		}
		// If no exact alarm permission, gracefully degrade by not rescheduling
	}

}
