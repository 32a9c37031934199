/*
 * Schedules and runs a background sync for web users that uploads queued media files, syncs the
 * database and then sends a local "msg_refresh" broadcast. The upload queue is a set of absolute
 * file paths kept in Preferences under "AudioUploadQueue": startWithFileUpload adds to it, and
 * each run removes the paths whose upload succeeded. Every method here that rewrites that set
 * locks the SyncWorker class, so a path added during an upload pass is not overwritten when the
 * pass saves its set back.
 */
package com.welvanex;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;
import com.welvanex.fenvomex.util.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

public class SyncWorker extends Worker
{
    private final static String TAG = "SyncWorker";
    private final Context context;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
        this.context = context;
    }

    public static void start(Context context)
    {
        start(context, "SyncWorker.start(context)");
    }

    /**
     * Non-web users get nothing scheduled. The work needs a connected network and is unique under
     * TAG with KEEP, so a call made while a sync is pending or running is dropped rather than
     * queued twice.
     */
    public static void start(Context context, String from)
    {
        Logger.log(TAG, "SyncWorker.start() called from source: " + from);
        ScriptureBrain scriptureBrain = ScriptureBrain.getInstance(context);
        if (!scriptureBrain.isWebUser())
            return;

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        WorkManager workManager = WorkManager.getInstance(context);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(constraints)
                .addTag("Sync")
                .build();

        workManager.enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, workRequest);
    }

    /**
     * The path is queued before scheduling, so even when KEEP drops this request, the path is
     * uploaded by a pending run or else by a later sync.
     */
    public static synchronized void startWithFileUpload(Context context, String filePath)
    {
        Preferences.addToStringSet("AudioUploadQueue", filePath);
        start(context, "SyncWorker.startWithFileUpload(context, filePath)");
    }

    /**
     * Steps run in this order: the scan of older media (only until its flag is set), uploads,
     * database sync, then the broadcast. An exception in any step skips the rest and returns
     * failure, which WorkManager does not retry.
     */
    @NonNull
    @Override
    public Result doWork()
    {
        try
        {
            boolean queuedMediaFilesEnqueued = Preferences.getBoolean("ExistingMediaFilesQueued", false);
            if (!queuedMediaFilesEnqueued)
                queueExistingMediaFiles();

            processMediaUploads();
            ScriptureBrain.getInstance(context).syncDB(context, (AsyncTask) null, "SyncWorker.doWork()");

            Intent intent = new Intent("msg_refresh");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            return Result.success();
        } catch (Throwable e) {
            e.printStackTrace();
            return Result.failure();
        }
    }

    /**
     * Entries leave the queue only when the response is exactly "success". Files that no longer
     * exist are skipped but stay queued. Example: with {a.caf, b.png}, where a.caf answers
     * "success" and b.png answers null, the saved set is {b.png}.
     */
    public static synchronized void processMediaUploads() {
        Set<String> mediaFilesToUpload = Preferences.getStringSet("AudioUploadQueue");

        String url = Utilities.getRemoteHost() + "/ScriptureAudioUpload.axd?filename=";

        for (Iterator<String> iter = mediaFilesToUpload.iterator(); iter.hasNext(); ) {
            String path = iter.next();
            File audioFile = new File(path);
            if (!audioFile.exists())
                continue;

            String response = Utilities.getStringFromURL(url + audioFile.getName(), audioFile);
            if (response != null && response.equals("success"))
                iter.remove();
        }

        Preferences.putStringSet("AudioUploadQueue", mediaFilesToUpload);
    }

    /**
     * Queues the top-level .caf and .png regular files in the app's files directory that were
     * modified strictly before a fixed local-time cutoff. If the directory is missing or cannot be
     * listed, it returns before setting the flag, so the next run tries the scan again.
     */
    private synchronized void queueExistingMediaFiles()
    {
        synchronized (SyncWorker.class) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2025, Calendar.JULY, 24, 0, 0, 0); // Month is 0-based
        calendar.set(Calendar.MILLISECOND, 0);

        long timestampMillis = calendar.getTimeInMillis();

        File filesDir = context.getFilesDir();
        if (filesDir == null || !filesDir.exists())
            return;

        Set<String> mediaFilesToUpload = Preferences.getStringSet("AudioUploadQueue");

        File[] files = filesDir.listFiles();
        if (files == null)
            return;

        for (File file : files) {
            String fileName = file.getName();

            if (!fileName.endsWith(".caf") && !fileName.endsWith(".png"))
                continue;

            if (!file.isFile())
                continue;

            long fileLastModified = file.lastModified();
            if (fileLastModified >= timestampMillis)
                continue;

            String filePath = file.getAbsolutePath();
            if (!mediaFilesToUpload.contains(filePath))
                mediaFilesToUpload.add(filePath);
        }

        Preferences.putStringSet("AudioUploadQueue", mediaFilesToUpload);
        Preferences.putBoolean("ExistingMediaFilesQueued", true);
        }
    }
}
