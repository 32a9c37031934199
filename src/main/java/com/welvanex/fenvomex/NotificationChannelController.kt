/*
 * Registers the app's notification channels on Android O and later from a fixed map of channel id
 * to name resource. createAll can be called directly, and the receiver also calls it for any
 * broadcast it gets. Each map entry becomes one channel, built through the app's
 * NotificationChannel extension and registered with NotificationManager in a single call.
 */
package com.welvanex.fenvomex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.google.common.collect.ImmutableMap

class NotificationChannelController : BroadcastReceiver() {

    companion object {
        @JvmStatic
        fun createAll(context: Context) {
            // Notification channels exist only from API 26, so older devices need nothing here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

            val notificationChannels = ArrayList<NotificationChannel>()
            // Only AUDIO and REMINDER have entries, so only those two channels are created here.
            for ((channelId, channelNameResId) in idToName) {
                val channelName = context.getString(channelNameResId)
                val notificationChannel =
                    com.welvanex.android.extensions.NotificationChannel(channelId, channelName)
                notificationChannels.add(notificationChannel)
            }

            // Creating a channel whose id already exists updates its name and does not add a
            // duplicate, so repeated calls are harmless.
            context.getSystemService(NotificationManager::class.java).createNotificationChannels(
                notificationChannels
            )
        }

        private val idToName = ImmutableMap.of(
            ID.AUDIO, R.string.audio_notification_channel,
            ID.REMINDER, R.string.review_notification_channel
        )
    }

    /**
     * Reacts the same way to any intent, whatever its action.
     */
    override fun onReceive(context: Context, intent: Intent) {
        createAll(context)
    }

    private val instanceIdToName = ImmutableMap.of(
        ID.AUDIO, R.string.audio_notification_channel,
        ID.REMINDER, R.string.review_notification_channel
    )

    /**
     * Channel ids used as keys in the name maps.
     */
    object ID {
        const val AUDIO = "com.welvanex.fenvomex.AudioService"
        const val SYNC = "sync"
        const val REMINDER = "reminders"
    }
}
