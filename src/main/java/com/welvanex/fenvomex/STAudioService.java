/*
 * Plays recorded verse audio from a loaded collection through a background Android service, one
 * file at a time, with an optional looping background-music track underneath. An ACTION_START
 * start command loads the collection and the playback settings, then StartPlayback opens the
 * current file. Each completion goes through PlaybackComplete, which picks the reference or verse
 * file, repeats the entry up to iPlayEachEntry times, and may move to the next verse with audio.
 * Local broadcasts registered in onCreate pause, resume, jump, stop, change settings or swap
 * music, and the service reports the playing position with "msg_VersePlayingAtIndex". The player,
 * Wi-Fi lock and index fields are shared by these paths, and only StartPlayback and StopPlayback
 * lock mPlayerLock while changing them.
 */
package com.welvanex.fenvomex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.android.extensions.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Most receivers, and PlaybackComplete, read rsCollectionVerses and sPlayReference, so an
 * ACTION_START must have loaded them before those messages arrive.
 */
public class STAudioService extends Service {

    /**
     * onStartCommand handles only ACTION_START; the pause, toggle and set-music actions reach the
     * service only as local broadcasts matched by the filters in onCreate.
     */
    public static final String ACTION_START = "com.welvanex.fenvomex.action.START";
    public static final String ACTION_PAUSE = "com.welvanex.fenvomex.action.PAUSE";
    public static final String ACTION_TOGGLE_PAUSE = "com.welvanex.fenvomex.action.TOGGLE_PAUSE";
    public static final String ACTION_SET_MUSIC = "com.welvanex.fenvomex.action.SET_MUSIC";
    /**
     * The ACTION_SET_MUSIC filter declares data types, so a set-music broadcast reaches its
     * receiver only if its MIME type matches one of them.
     */
    public static final String CONTENT_TYPE = "audio/ogg";

    private LocalBroadcastManager localMgr;

    /**
     * Reentrant monitor, so the error listener can call StartPlayback or StopPlayback again on the
     * same thread; pause, resume and the receivers touch mPlayer without it.
     */
    private final Object mPlayerLock = new Object();

    /**
     * Verse or reference player: recreated on a first play, reset between files, and released and
     * nulled by StopPlayback.
     */
    private MediaPlayer mPlayer;
    /**
     * Keeps Wi-Fi up during playback; released on pause and stop, and replaced on each first play.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Background-music player, started at dVolume and restarted by its completion listener so the
     * track loops.
     */
    private MediaPlayer mbgPlayer;

    private String sCollectionGuid;
    private Recordset rsCollectionVerses;
    /**
     * Position in play order; when bRandomize is set it indexes aiRandomVerseIndices, otherwise it
     * is the row itself, and getVerseIndex resolves it.
     */
    private int _verseIndex;
    /**
     * Permutation of row numbers, either received from the sender or built by
     * loadRandomVerseIndices.
     */
    private int[] aiRandomVerseIndices;
    /**
     * When iPlayNext is above zero, MoveToNextVerse cycles the positions iStartIndex through
     * iStartIndex + iPlayNext.
     */
    private int iStartIndex, iPlayNext;
    private boolean bRandomize;
    private boolean bCombineVerses;
    /**
     * bPlayingReference makes getFileName add "_ref"; bPlaying is set at each start attempt and
     * cleared by StopPlayback; bReferenceRecorded mirrors the current row's ReferenceAudioRecorded
     * flag.
     */
    private boolean bPlayingReference, bPlaying, bReferenceRecorded;
    private boolean bPlayEntireCollection;
    /**
     * Compared with "FIRST" and "LAST"; it is dereferenced without a null check, so it must be set
     * before any playback starts or completes.
     */
    private String sPlayReference;
    private boolean bReferenceDrill;
    /**
     * In drill mode this pair seeks the verse to its end 3000 ms after it starts; each start, stop
     * and completion cancels the pending run.
     */
    private Handler referenceDrillHandler;
    private Runnable referenceDrillRunnable;
    /**
     * Background-music volume in the range 0 to 1, derived in getAudioControlValues.
     */
    private double dVolume;
    /**
     * iPlayCount counts plays of the current entry starting at 1; iPlayEachEntry is the limit
     * before advancing.
     */
    private int iPlayCount, iPlayEachEntry;
    private String sForceVerseGuid;
    /**
     * Stops the error listener from nesting a second recovery while one is running.
     */
    private boolean isRecovering = false;

    @Override
    public void onCreate() {
        super.onCreate();
        localMgr = LocalBroadcastManager.getInstance(this);
        // The channel is created on API 26 and later only, where notification channels exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.welvanex.fenvomex.AudioService", "Scripture Audio Service", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Used for audio playback controls");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Every receiver registered here is unregistered in onDestroy, so adding a receiver needs
        // a matching line there.
        localMgr.registerReceiver(sendAudioControlValuesBroadcastReceiver, new IntentFilter("msg_SendAudioControlValues"));
        localMgr.registerReceiver(pauseBroadcastReceiver, new IntentFilter(ACTION_PAUSE));
        localMgr.registerReceiver(togglePauseBroadcastReceiver, new IntentFilter(ACTION_TOGGLE_PAUSE));
        localMgr.registerReceiver(changeVerseIndexBroadcastReceiver, new IntentFilter("msg_ChangeVerseIndex"));
        localMgr.registerReceiver(stopBroadcastReceiver, new IntentFilter("msg_StopPlayback"));
        // Set-music broadcasts must carry audio/ogg, or application/ogg before API 29.
        IntentFilter filterMusic = new IntentFilter(ACTION_SET_MUSIC);
        try {
            filterMusic.addDataType(CONTENT_TYPE);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
                filterMusic.addDataType("application/ogg");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The types are constants, so a malformed type is a coding error and is rethrown
            // unchecked.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        localMgr.registerReceiver(setBGMusicBroadcastReceiver, filterMusic);
        localMgr.registerReceiver(requestSwapToActiveVerseBroadcastReceiver, new IntentFilter("msg_RequestSwapToActiveVerse"));
        localMgr.registerReceiver(updateRSCategoryVersesBroadcastReceiver, new IntentFilter("msg_UpdateRSCategoryVerses"));
        localMgr.registerReceiver(setRandomVerseIndiciesBroadcastReceiver, new IntentFilter("msg_SetRandomVerseIndices"));
    }

    /**
     * This method is called for every call to {@link Context#startService(Intent) startService}.
     * On the start action it loads the collection and begins playback.
     *
     * @param intent The start intent; may be null if the service is being recreated after having been killed.
     * @param flags  Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return The result of the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart after the process was killed, reloads nothing and starts
        // no playback.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_START.equals(action)) {
                // May be null if the extra is absent; LoadCollection calls equals on it unless
                // sForceVerseGuid is set.
                sCollectionGuid = intent.getStringExtra("sCollectionGuid");
                // Absent extras keep the previous field values, so a second start inherits earlier
                // settings.
                _verseIndex = intent.getIntExtra("_verseIndex", _verseIndex);
                sForceVerseGuid = intent.getStringExtra("sForceVerseGuid");
                bCombineVerses = intent.getBooleanExtra("bCombineVerses", bCombineVerses);

                // Must run before LoadCollection and the loop below, because it sets bRandomize
                // and aiRandomVerseIndices, which getVerseIndex reads.
                getAudioControlValues(intent);

                // The collection has to be loaded before StartPlayback(true) reads its current
                // row.
                LoadCollection();

                // A randomized start may land on a verse without audio, so the index advances
                // until VerseAudioRecorded is "1", and the new position is broadcast.
                if (bRandomize) {
                    while (!rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1"))
                        MoveToNextVerse();
                    //tell the audio control so it can update verse num
                    localMgr.sendBroadcast(new Intent("msg_VersePlayingAtIndex").putExtra("verseIndex", _verseIndex).putExtra("aiRandomVerseIndices", aiRandomVerseIndices) );
                }

                // True makes StartPlayback create a fresh player and Wi-Fi lock, reset the play
                // count and pick the first file.
                StartPlayback(true);

                // Replays the music saved by the last successful playBGMusic; an empty preference
                // means no background music.
                String sBGMusicFile = Preferences.getString("BGMusic");
                if (!sBGMusicFile.equals("")) {
                    playBGMusic(Uri.parse(sBGMusicFile));
                }
            }
        }

        // The superclass result is returned for both the null and the non-start cases.
        return super.onStartCommand(intent, flags, startId);
    }

    //region IBinder
    /**
     * No bindings
     * @param intent sender intent
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    //endregion

    private void getAudioControlValues(Intent intent) {
        // get volume level and scale it quadratically
        dVolume = intent.getIntExtra("iVolume", getResources().getInteger(R.integer.default_music_volume));
        // Squaring gives finer control at low levels; for example, 50 gives 2500 / 10000 = 0.25
        // and 100 gives 1.0, so inputs from 0 to 100 map to 0 to 1.
        dVolume = (float) Math.pow(dVolume, 2) / 10000f;

        bReferenceDrill = intent.getBooleanExtra("bReferenceDrill", bReferenceDrill);
        iStartIndex = intent.getIntExtra("iStartIndex", iStartIndex);
        iPlayNext = intent.getIntExtra("iPlayNext", iPlayNext);
        // Unlike the other extras this has no fallback, so a message without it sets the field to
        // null.
        sPlayReference = intent.getStringExtra("sPlayReference");
        bRandomize = intent.getBooleanExtra("bRandomize", bRandomize);
        iPlayEachEntry = intent.getIntExtra("iPlayEachEntry", iPlayEachEntry);
        bPlayEntireCollection = intent.getBooleanExtra("bPlayEntireCollection", bPlayEntireCollection);

        // When randomizing is off, the previous array is kept and is simply not used by
        // getVerseIndex.
        if (bRandomize)
            aiRandomVerseIndices = intent.getIntArrayExtra("aiRandomVerseIndices");
    }

    private void LoadCollection() {
        // A forced single verse takes precedence and always plays at position 0.
        if (sForceVerseGuid != null) {
            _verseIndex = 0;
            rsCollectionVerses = ScriptureBrain.getInstance(this.getApplicationContext()).loadSingleVerseDS(sForceVerseGuid);
        } else if (sCollectionGuid.equals("review")) {
            bReferenceRecorded = true;
            rsCollectionVerses = ScriptureBrain.getInstance(this.getApplicationContext()).getCachedReviewList();
        } else if (sCollectionGuid.equals("Master"))
            rsCollectionVerses = ScriptureBrain.getInstance(this.getApplicationContext()).loadAllUserVerses();
        else
            rsCollectionVerses = ScriptureBrain.getInstance(this.getApplicationContext()).loadVersesInCategory(sCollectionGuid);
    }

    private void StartPlayback(boolean bFirstPlay) {
//        protect the media player from other threads
        synchronized (mPlayerLock) {
            // Cancels a pending drill seek so it cannot fire on the new file.
            if (referenceDrillHandler != null) {
                referenceDrillHandler.removeCallbacks(referenceDrillRunnable);
                referenceDrillHandler = null;
            }
            // first playback: create the player and the wifi lock
            if (bFirstPlay) {
                // The old player is released before it is replaced, and the partial wake lock
                // keeps the CPU running while audio plays with the screen off.
                if (mPlayer != null)
                    mPlayer.release();
                mPlayer = new MediaPlayer();
                mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // An already-held lock is released before the field is overwritten, so a replaced
                // lock is never left held.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "stlock");
                wifiLock.acquire();

                // Only a first play resets the repeat count; StartPlayback(false) keeps it, so
                // repeats and jumps continue the current count.
                iPlayCount = 1;
                bReferenceRecorded = rsCollectionVerses.getRow(getVerseIndex()).getData("ReferenceAudioRecorded").equals("1");
                // start with the reference if it is recorded and set to play first
                bPlayingReference = sPlayReference.equals("FIRST") && bReferenceRecorded;

                // Every track end is handled by PlaybackComplete, which chooses the next file.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        PlaybackComplete(mp);
                    }
                });
            // Returning true tells MediaPlayer the error is handled, so the completion listener is
            // not called for this error.
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    String errorDetails = "";
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            errorDetails = "MediaPlayer Error: Server died " + extra;
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            errorDetails = "MediaPlayer Error: Unknown error " + extra;
                            break;
                        default:
                            errorDetails = "MediaPlayer Error: (" + what + ") " + extra;
                    }
                    Log.e("STAudioService", errorDetails);

                    // The flag is set only during the synchronous StartPlayback call, so an error
                    // raised during that call stops playback instead of recursing.
                    if (!isRecovering) {
                        isRecovering = true; // Set the flag to indicate that we are recovering
                        try {
                            mp.reset();
                            StartPlayback(false); // Attempt to reset resources and continue playback
                        } catch (Exception e) {
                            Log.e("STAudioService", "Error during recovery: " + e.getMessage());
                            StopPlayback(false); // If reset fails, stop playback
                            return false;
                        } finally {
                            isRecovering = false; // Clear the flag after recovery attempt is complete
                        }
                        return true;
                    } else {
                        Log.e("STAudioService", "Already recovering, stopping playback");
                        StopPlayback(false);
                        return false;
                    }
                }
            });
            } else
            {
                // reset() returns the player to the idle state so setDataSource can be called
                // again; a new player is made if StopPlayback nulled it.
                if (mPlayer != null)
                    mPlayer.reset();
                else
                    mPlayer = new MediaPlayer();

                mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        PlaybackComplete(mp);
                    }
                });
// Same recovery logic as the first-play branch; a change to one copy needs the same change in the
// other.
mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String errorDetails = "";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorDetails = "MediaPlayer Error: Server died " + extra;
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                errorDetails = "MediaPlayer Error: Unknown error " + extra;
                break;
            default:
                errorDetails = "MediaPlayer Error: (" + what + ") " + extra;
        }
        Log.e("STAudioService", errorDetails);

        if (!isRecovering) {
            isRecovering = true; // Set the flag to indicate that we are recovering
            try {
                mp.reset();
                StartPlayback(false); // Attempt to reset resources and continue playback
            } catch (Exception e) {
                Log.e("STAudioService", "Error during recovery: " + e.getMessage());
                StopPlayback(false); // If reset fails, stop playback
                return false;
            } finally {
                isRecovering = false; // Clear the flag after recovery attempt is complete
            }
            return true;
        } else {
            Log.e("STAudioService", "Already recovering, stopping playback");
            StopPlayback(false);
            return false;
        }
    }
});
            }
            //which file to play?
            String sFnSource = getFileName(bPlayingReference);

            File fileSongPath = new File(sFnSource);
            // A missing or empty file starts a download and returns; downloadAudioFile later calls
            // StartPlayback(true), which resets the repeat count.
            if (!fileSongPath.exists() || fileSongPath.length() == 0) {
                downloadAudioFile(sFnSource);
                return;
            }

            if (mPlayer == null) {
                StopPlayback(false);
                return;
            }
            try {
                // bPlaying is set before the attempt; the catch below clears it through
                // StopPlayback.
                bPlaying = true;
                // The attributes are set before setDataSource and prepare, as MediaPlayer
                // requires; prepare is synchronous, and the verse always plays at full volume.
                mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build());
                mPlayer.setDataSource(sFnSource);
                mPlayer.prepare();
                mPlayer.setVolume(1, 1);
                mPlayer.start();

                // Only the verse audio is cut short in drill mode; a reference recording always
                // plays to its end.
                if (bReferenceDrill && !bPlayingReference) {
                    // The handler binds to the calling thread's looper, the main thread for these
                    // callbacks.
                    referenceDrillHandler = new Handler();
                    referenceDrillRunnable = new Runnable() {
                        @Override
                        public void run(){
                            mPlayer.seekTo(mPlayer.getDuration());
                        }
                    };
                    referenceDrillHandler.postDelayed(referenceDrillRunnable, 3000);
                }
            } catch (Exception exException) {
                // Any failure releases the player and locks; only an IOException, such as an
                // unreadable file, also starts a fresh download.
                StopPlayback(false);
                if (exException instanceof IOException)
                    downloadAudioFile(sFnSource);
            }
//            start background music
            if (mbgPlayer != null && !mbgPlayer.isPlaying())
                mbgPlayer.start();
        }
    }

    private void pausePlayback() {
        // Does nothing unless the verse is playing, so pausing twice leaves the lock and music
        // state unchanged.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            if (wifiLock.isHeld())
                wifiLock.release();
            if (mbgPlayer != null)
                mbgPlayer.pause();
        }
    }

    private void resumePlayback() {
        // A player sitting at its end is not restarted, so a toggle after a finished track does
        // nothing.
        if (mPlayer != null && mPlayer.getCurrentPosition() < mPlayer.getDuration()) {
            mPlayer.start();
            wifiLock.acquire();
            if (mbgPlayer != null)
                mbgPlayer.start();
        }
    }

    private void PlaybackComplete(MediaPlayer mpCompleted) {
        // Cancels any pending drill seek, which belonged to the track that just ended.
        if (referenceDrillHandler != null) {
            referenceDrillHandler.removeCallbacks(referenceDrillRunnable);
            referenceDrillHandler = null;
        }

        // For example, with "LAST" and iPlayEachEntry 2, the order is verse, reference, verse,
        // reference, and then the next entry.
        if (bReferenceRecorded) { //a reference recording exists for this verse
            if(!bPlayingReference && sPlayReference.equals("LAST")) { //we played verse audio & reference audio is last
                bPlayingReference = true;
                StartPlayback(false); //now play the reference
                return;
            }

            else if(bPlayingReference && sPlayReference.equals("FIRST")) { //we played reference audio & reference audio is first
                bPlayingReference = false;
                StartPlayback(false);
                return;
            }

            else {
                // count this play and check whether the verse should repeat
                iPlayCount++;
                // Picks the file that starts the next round: the reference for "FIRST", otherwise
                // the verse.
                bPlayingReference = sPlayReference.equals("FIRST");

                // Once the count passes the limit it resets to 1; without bPlayEntireCollection
                // the same verse starts a new round and the position is still broadcast.
                if (iPlayCount > this.iPlayEachEntry) {
                    iPlayCount = 1;
                    if (bPlayEntireCollection) {
                        MoveToNextVerse();

                        // Skip past verses that do not have audio (index advances until a verse with audio is found)
                        while (!rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1"))
                            MoveToNextVerse();

                        // The reference flag is reread from the new row, because each verse may or
                        // may not have a reference recording.
                        bReferenceRecorded = rsCollectionVerses.getRow(getVerseIndex()).getData("ReferenceAudioRecorded").equals("1");
                    }
                    bPlayingReference = (bReferenceRecorded && sPlayReference.equals("FIRST"));
                    StartPlayback(false);
                    // tell the audio control so it can update verse num
                    localMgr.sendBroadcast(new Intent("msg_VersePlayingAtIndex").putExtra("verseIndex", _verseIndex).putExtra("aiRandomVerseIndices", aiRandomVerseIndices) );
                    return;
                }
                //else just do the repeat
                StartPlayback(false);
            }
        //if we do not have a reference to play, just repeat
        } else {
            iPlayCount++;
            if (iPlayCount <= this.iPlayEachEntry) {
                mpCompleted.start();
                // The in-place restart skips StartPlayback, so the drill seek has to be posted
                // again here.
                repostDrillCut();
                return;
            }
            else {
                iPlayCount = 1;
                // Same advance-and-skip as the reference branch, but the next file is loaded
                // through StartPlayback and the new position is broadcast.
                if (bPlayEntireCollection) {
                    MoveToNextVerse();

                    // Skip past verses that do not have audio (index advances until a verse with audio is found)
                    while (!rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1"))
                        MoveToNextVerse();

                    bReferenceRecorded = rsCollectionVerses.getRow(getVerseIndex()).getData("ReferenceAudioRecorded").equals("1");
                    bPlayingReference = (bReferenceRecorded && sPlayReference.equals("FIRST"));
                    StartPlayback(false);
                    // tell the audio control so it can update verse num
                    localMgr.sendBroadcast(new Intent("msg_VersePlayingAtIndex").putExtra("verseIndex", _verseIndex).putExtra("aiRandomVerseIndices", aiRandomVerseIndices) );
                    return;
                }
                //else just do the repeat
                mpCompleted.start();
                repostDrillCut();
            }
        }
    }

    private void repostDrillCut() {
        // Reuses the runnable left by an earlier StartPlayback, so nothing is posted until a drill
        // start has created it.
        if (bReferenceDrill && referenceDrillRunnable != null) {
            referenceDrillHandler = new Handler();
            referenceDrillHandler.postDelayed(referenceDrillRunnable, 3000);
        }
    }

    private String getFileName(boolean bReference) {
        // For example, a row whose memoryVerseGuid is "abc" gives <files dir>/abc.caf for the
        // verse and <files dir>/abc_ref.caf for its reference.
        return getApplicationContext().getFilesDir().getPath() + "/" + rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid") + (bReference ? "_ref":"") + ".caf";
    }

    private void sendServiceToBackground() {
        // Acts only below API 26; on newer versions the call is skipped.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    private void StopPlayback(boolean shutdownService) {
        synchronized (mPlayerLock) {
            // Everything is released under the same lock as StartPlayback, so a stop cannot
            // interleave with a start on another thread.
            bPlaying = false;

            if(referenceDrillHandler != null) {
                referenceDrillHandler.removeCallbacks(referenceDrillRunnable);
                referenceDrillHandler = null;
            }

            if (mPlayer != null) {
                mPlayer.stop();  // synchronously stop playback
                mPlayer.release();
                mPlayer = null;
            }

            //        End background music, if present

            if (mbgPlayer != null) {
                mbgPlayer.stop();
                mbgPlayer.release();
                mbgPlayer = null;
            }

            // The lock field is nulled, so the next first play creates a new lock.
            if (wifiLock != null) {
                if (wifiLock.isHeld())
                    wifiLock.release();
                wifiLock = null;
            }

            // Clearing the flag lets the error listener recover again in a later session.
            isRecovering = false; // Clear the recovering flag
        }

        // stopSelf is called outside the lock; onDestroy calls this again, and that second call
        // finds the fields already null.
        if (shutdownService)
            this.stopSelf();
    }


    private void MoveToNextVerse() {
        // increment verse number properly accounting for play next number.
        _verseIndex++;
        if (iPlayNext > 0) {
            // For example, with iStartIndex 3 and iPlayNext 2 the positions go 3, 4, 5 and then
            // back to 3, so the window holds iPlayNext + 1 entries.
            if (_verseIndex > (iStartIndex + iPlayNext))
                _verseIndex = iStartIndex;
        } else {
            // Without a window the index wraps to 0 after the last record, and a randomized
            // collection gets a new permutation on each full pass.
            if (_verseIndex >= rsCollectionVerses.recordCount) {
                _verseIndex = 0;
                if (bRandomize) {
                    loadRandomVerseIndices();
                }
            }
        }
    }

    private int getVerseIndex() {
        // In random mode the array must already hold more entries than _verseIndex.
        if (bRandomize)
            return aiRandomVerseIndices[_verseIndex];
        else
            return _verseIndex;
    }

    private void loadRandomVerseIndices() {
        boolean bNewValue;
        int NewRand = 0;
        Random rndRandomGen = new Random();

        // Each slot starts at -1, which no valid row number can equal, so unfilled slots never
        // block a draw.
        aiRandomVerseIndices = new int [(int) rsCollectionVerses.recordCount];

        //init all to -1
        for (int x=0; x < rsCollectionVerses.recordCount; x++) {
            aiRandomVerseIndices[x] = -1;
        }

        for (int x=0; x< rsCollectionVerses.recordCount; x++) {
            bNewValue = true;
            // Rejection sampling: a draw already present in the array is retried, so the result is
            // a permutation of 0 to recordCount - 1, such as [2, 0, 1] for three rows.
            while (bNewValue) {
                NewRand = rndRandomGen.nextInt((int)rsCollectionVerses.recordCount);
                bNewValue = false;
                for (int y = 0; y < rsCollectionVerses.recordCount; y++) {
                    if (aiRandomVerseIndices[y] == NewRand)
                        bNewValue = true;
                }
            }
            aiRandomVerseIndices[x] = NewRand;
        }
    }

    private void playBGMusic(Uri uri) {
        // A null URI stops and discards the background music.
        if (uri != null) {
            if (mbgPlayer != null) {
                mbgPlayer.stop();
                mbgPlayer.release();
                mbgPlayer = null;
                mbgPlayer = new MediaPlayer();
            }
            else
                mbgPlayer = new MediaPlayer();

            try {
                // A data-source failure is only logged; the prepare below then throws on the idle
                // player, and the method returns.
                mbgPlayer.setDataSource(this.getApplicationContext(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                mbgPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // The URI is saved only after a successful prepare, so onStartCommand replays only
            // music that has loaded.
            Preferences.putString("BGMusic", uri.toString());

            // Restarting on completion makes the track loop for as long as the player exists.
            mbgPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }

            });

        // Uses the dVolume already read from the last start or control message.
        mbgPlayer.setVolume((float)dVolume, (float)dVolume);
        try {
            mbgPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    } else {
        // When a null URI stops the music, the saved preference is left unchanged.
        if (mbgPlayer != null) {
            mbgPlayer.stop();
            mbgPlayer.release();
            mbgPlayer = null;
        }
    }
}

    //region Broadcast Receivers
    private BroadcastReceiver sendAudioControlValuesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reapplies every control value during playback; only the music volume changes at
            // once, and the others take effect at the next start or completion.
            getAudioControlValues(intent);
            if (mbgPlayer != null)
                mbgPlayer.setVolume((float)dVolume, (float)dVolume);
        }
    };

    private BroadcastReceiver pauseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausePlayback();
        }
    };

    private BroadcastReceiver togglePauseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A paused player, or one not yet started, goes through resumePlayback, which also
            // checks the track position.
            if (mPlayer != null && mPlayer.isPlaying())
                pausePlayback();
            else
                resumePlayback();
        }
    };

    private BroadcastReceiver changeVerseIndexBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Jumps to another position but keeps iPlayCount, and sends no position broadcast
            // because the sender chose the index.
            _verseIndex = intent.getIntExtra("_verseIndex", _verseIndex);
            bReferenceRecorded = rsCollectionVerses.getRow(getVerseIndex()).getData("ReferenceAudioRecorded").equals("1");
            // start with the reference if it is recorded and set to play first
            bPlayingReference = (bReferenceRecorded  && sPlayReference.equals("FIRST"));
            // The file is loaded again from the current row, starting on the reference if it is
            // recorded and sPlayReference is "FIRST".
            StartPlayback(false);
        }
    };

    private BroadcastReceiver stopBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Releases everything and ends the service.
            StopPlayback(true);
        }
    };

    private BroadcastReceiver updateRSCategoryVersesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Edits the cached row for the current verse, so later getData calls on it see the new
            // value without a reload.
            rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), intent.getStringExtra("sColumnName"), intent.getStringExtra("sValue"));
        }
    };

    private BroadcastReceiver setBGMusicBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After the music is swapped, the verse player is started again if it exists and the
            // Wi-Fi lock is held again.
            playBGMusic(intent.getData());
            if (mPlayer != null) {
                mPlayer.start();
                if (wifiLock != null && !wifiLock.isHeld())
                    wifiLock.acquire();
            }
        }
    };

    private BroadcastReceiver setRandomVerseIndiciesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The position index is kept, so after this call the same position maps to a different
            // row.
            aiRandomVerseIndices = intent.getIntArrayExtra("aiRandomVerseIndices");
        }
    };

    private BroadcastReceiver requestSwapToActiveVerseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers only while playback is active, so an idle service stays silent.
            if (bPlaying) {
                // tell the audio control so it can update verse num
                localMgr.sendBroadcast(new Intent("msg_VersePlayingAtIndex").putExtra("verseIndex", _verseIndex).putExtra("aiRandomVerseIndices", aiRandomVerseIndices) );
            }
        }
    };
    //endregion

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters every receiver from onCreate before shutdown, so no message reaches a
        // destroyed service.
        localMgr.unregisterReceiver(sendAudioControlValuesBroadcastReceiver);
        localMgr.unregisterReceiver(pauseBroadcastReceiver);
        localMgr.unregisterReceiver(togglePauseBroadcastReceiver);
        localMgr.unregisterReceiver(changeVerseIndexBroadcastReceiver);
        localMgr.unregisterReceiver(stopBroadcastReceiver);
        localMgr.unregisterReceiver(updateRSCategoryVersesBroadcastReceiver);
        localMgr.unregisterReceiver(setBGMusicBroadcastReceiver);
        localMgr.unregisterReceiver(setRandomVerseIndiciesBroadcastReceiver);
        localMgr.unregisterReceiver(requestSwapToActiveVerseBroadcastReceiver);

        // Releases both players and the Wi-Fi lock before the service goes away.
        StopPlayback(true);

        if (mbgPlayer != null) {
            mbgPlayer.stop();
            mbgPlayer.release();
            mbgPlayer = null;
        }
    }

    private void downloadAudioFile(String sFileName) {
        Toast.makeText(this.getApplicationContext(), getString(R.string.audio_downloading), Toast.LENGTH_LONG).show();
        // The download runs on a worker thread, and onPostExecute runs on the main thread.
        new AsyncTask<Void, Integer, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                // The path is recomputed from the current verse and bPlayingReference at the time
                // the task runs.
                return ScriptureBrain.getInstance(getApplicationContext()).downloadMediaFile(getFileName(bPlayingReference));
            }

            @Override
            protected void onPostExecute(Boolean b) {
                super.onPostExecute(b);
                // On success playback restarts as a first play, with a fresh player and the repeat
                // count reset to 1.
                if (b)
                    StartPlayback(true);
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.audio_download_failed), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

}
