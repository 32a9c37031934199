/*
 * Holds the channel id that gets the louder reminder settings.
 */
package com.welvanex.android.extensions

object NotificationChannel {
  const val REMINDER_ID = "reminders"
}
