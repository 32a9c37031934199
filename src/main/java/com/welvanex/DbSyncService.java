/*
 * Runs a database sync as a foreground job for each delivered intent. On Android O and later it
 * first registers a low-importance notification channel. It then shows a sync notification,
 * promotes the service to the foreground and calls startSync. For web users that uploads pending
 * media, syncs the database and broadcasts "msg_refresh". The foreground state and its
 * notification are dropped whether or not a sync ran.
 */
package com.welvanex;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.util.Logger;

public class DbSyncService extends IntentService {
    final private static String TAG = DbSyncService.class.getSimpleName();
    final private static String CHANNEL_NAME = "DbSyncService";
    final private static String CHANNEL_ID = "com.welvanex.fenvomex";

    public DbSyncService() {
        super(DbSyncService.class.getSimpleName());
        // With redelivery on, an intent whose handling was cut short by the process being killed
        // is delivered again after restart.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Channels exist only from API 26. Older versions build the notification with CHANNEL_ID
        // too and simply ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.setShowBadge(true);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);

        }


        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(getText(R.string.sync_content))
                .setSmallIcon(R.drawable.ic_sync)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setTicker(getText(R.string.sync_ticker))
                .build();

        // The notification id is fixed at 2.
        startForeground(2, notification);
        Logger.log(TAG, "OnHandleIntent");
        startSync();
    }

    private void startSync() {
        ScriptureBrain brain = ScriptureBrain.getInstance(this);
        // Non-web users skip the sync entirely.
        if(!brain.isWebUser()) {
            stopForeground(true);
            return;
        }
        SyncWorker.processMediaUploads();
        brain.syncDB(this);
        // Only receivers registered inside this app process get this local broadcast.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("msg_refresh"));
        stopForeground(true);
    }
}
