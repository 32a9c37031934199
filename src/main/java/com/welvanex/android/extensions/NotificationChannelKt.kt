/*
 * Builds an Android 8+ notification channel whose settings depend on one id check. The reminders
 * id gets default importance, a badge and lights, and any other id gets low importance with
 * neither.
 */
@file:JvmName("NotificationChannelKt")

package com.welvanex.android.extensions

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.O)
fun NotificationChannel(
  id: String,
  name: String
) = android.app.NotificationChannel(
    id,
    name, if (id == NotificationChannel.REMINDER_ID) {
    NotificationManager.IMPORTANCE_DEFAULT
  } else {
    NotificationManager.IMPORTANCE_LOW
  }
).apply {
  setShowBadge(id == NotificationChannel.REMINDER_ID)
  enableLights(id == NotificationChannel.REMINDER_ID)
  // The red light colour and public lock-screen visibility are set for every id, though lights
  // only turn on for reminders.
  lightColor = Color.RED
  lockscreenVisibility = Notification.VISIBILITY_PUBLIC
}
