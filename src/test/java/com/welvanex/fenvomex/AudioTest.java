/*
 * Tests recording, collection playback and background music on FragMemorize. Before each test,
 * onboarding is marked done and a "Lazarus" collection with one verse is created; the tests open
 * that verse through FlashCardsTest's helpers. pay unlocks paid features mid-test by writing a
 * lifetime package and clearing the pro-status caches, so recording and playback are checked first
 * unpaid and then paid. Robolectric records services as started without running them, so playback
 * captures the STAudioService start intent and builds the service from it by hand.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.FlashCardsTest.current;
import static com.welvanex.fenvomex.FlashCardsTest.dialogText;
import static com.welvanex.fenvomex.FlashCardsTest.idleUntil;
import static com.welvanex.fenvomex.FlashCardsTest.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.UserReward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

/**
 * Jobs K1–K3: the audio controls of FragMemorize. Robolectric's MediaRecorder and MediaPlayer are
 * shadows: no sound is captured or played, and the recorder writes no file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private ActivityMain a;
    private String collection, guid;

    @Before
    public void verseOpenForTyping() {
        Preferences.putBoolean("is_on_boarding_done", true);
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // createCategory returns the collection's guid, which is later compared with the service's
        // extras.
        collection = ScriptureBrain.getInstance(a).createCategory("Lazarus", "", "");
        // guid names the audio files that the recording and playback checks expect in the files
        // directory.
        guid = MemorizeTest.verse(a, collection, "35", "Jesus wept.", true);
    }

    private void openVerse() {
        FlashCardsTest.openCollection(a);
        ((RecyclerView) a.findViewById(R.id.list)).getChildAt(0).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof FragMemorize);
    }

    /** The purchase state the licence check reads: a lifetime package in UserRewards. */
    private void pay() {
        // The user name is bound as a parameter rather than pasted into the SQL.
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL WHERE UserName = ?", new String[]{ScriptureBrain.getInstance(a).sUserName});
        // Without clearing, a cached unpaid answer would still be returned after the write.
        SubscriptionStatusManager.clearAllProStatusCaches(a);
    }

    /** The latest start of STAudioService (the ads library starts services of its own). */
    private Intent audioServiceStart() {
        // Drains the started-service queue until a STAudioService start turns up; other intents
        // are dropped, and null means none was started.
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(STAudioService.class.getName())) return i;
        return null;
    }

    private int points() {
        // Reads STPoints fresh each call, so the difference between two calls is the points earned
        // in between.
        return Integer.parseInt(new UserReward(a, ScriptureBrain.getInstance(a).sUserName).STPoints.toString());
    }

    /** The record button ignores taps less than a second apart. */
    private void tapRecord() throws InterruptedException {
        // 1.1 s of real sleep keeps successive taps more than a second apart, so none is ignored.
        Thread.sleep(1100);
        a.findViewById(R.id.btnRecord).performClick();
        idleUntil(() -> true);
    }

    // K1: unpaid gets the prompt; paid records the verse, then the reference; both are queued for upload
    @Test
    public void recordVerseAndReference() throws Exception {
        openVerse();
        // This tap comes before pay, so it must show the upgrade prompt.
        tapRecord();
        assertTrue(dialogText().contains(a.getString(R.string.memorize_upgrade_msg_audio_end)));

        pay();
        // RECORD_AUDIO is granted before the paid tap.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tapRecord();
        // Starts the verse recording from the dialog that the record tap opened.
        tapDialogButton(a.getString(R.string.memorize_record_start));
        tapRecord(); // stop
        MemoryVerse v = new MemoryVerse(a, guid);
        assertEquals("1", v.VerseAudioRecorded.toString());
        assertFalse(v.LastVerseRecordingDate.toString().isEmpty());
        // Only the verse has been recorded so far, so the reference date is still empty.
        assertTrue(v.LastReferenceRecordingDate.toString().isEmpty());
        tapDialogButton(a.getString(R.string.memorize_record_ref_yes)); // record the reference too
        tapDialogButton(a.getString(R.string.memorize_record_start));
        tapRecord();

        assertEquals("1", new MemoryVerse(a, guid).ReferenceAudioRecorded.toString());
        String files = a.getFilesDir().getAbsolutePath() + "/" + guid;
        // Both files are named after the verse guid, the reference with a _ref suffix, and the
        // queue must hold exactly these two.
        assertEquals(Set.of(files + ".caf", files + "_ref.caf"), Preferences.getStringSet("AudioUploadQueue"));
        // The first recordings award the Recording Artist badge exactly once.
        assertEquals(1, Query.SELECT("COUNT(*)").FROM("Badges a JOIN UsersXBadges b ON b.BadgeGuid = a.BadgeGuid").WHERE("Title", "Recording Artist").GetCount(a));
    }

    // K2: unpaid gets the prompt; paid play of the collection starts STAudioService, which plays the verse's file,
    // then moves on to the next recorded verse; the screen follows it and counts an audio review
    @Test
    public void playCollection() throws Exception {
        String next = MemorizeTest.verse(a, collection, "43", "Lazarus, come forth.", true);
        // Marks every verse as recorded, so both verses are playable.
        DBAccess.getInstance(a).executeSQL("UPDATE MemoryVerses SET VerseAudioRecorded = 1", new String[0]);
        String file = a.getFilesDir().getAbsolutePath() + "/" + guid + ".caf";
        for (String f : new String[]{file, a.getFilesDir().getAbsolutePath() + "/" + next + ".caf"}) {
            // A one-byte file exists on disk, and ShadowMediaPlayer is told that each lasts 2000
            // ms, so the player can prepare it and completes after 2 s of virtual time.
            Files.write(new File(f).toPath(), new byte[]{1});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        openVerse();
        ((CompoundButton) a.findViewById(R.id.tbPlayCollection)).setChecked(true);
        a.findViewById(R.id.btnPlay).performClick();
        idleUntil(() -> true);
        assertTrue(dialogText().contains(a.getString(R.string.memorize_upgrade_msg_audio_end)));
        // The unpaid tap must not start the audio service.
        assertNull(audioServiceStart());

        pay();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        a.findViewById(R.id.btnPlay).performClick();
        idleUntil(() -> true);
        Intent start = audioServiceStart();
        assertEquals(STAudioService.ACTION_START, start.getAction());
        assertEquals(collection, start.getStringExtra("sCollectionGuid"));
        assertTrue(start.getBooleanExtra("bPlayEntireCollection", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cl_media_controls).getVisibility());

        // The captured intent is delivered to a service built here; startCommand(0, 1) passes
        // flags 0 and start id 1.
        STAudioService service = Robolectric.buildService(STAudioService.class, start).create().startCommand(0, 1).get();
        // Reads the private player field to check which file it loaded.
        MediaPlayer player = ReflectionHelpers.getField(service, "mPlayer");
        assertEquals(DataSource.toDataSource(file), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        int before = points();
        // Three seconds of virtual time cover the first verse's 2 s, so completion fires and the
        // service moves on to the second recorded verse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the first verse's 2 s end

        // The screen follows the service to John 11:43, the second verse.
        assertEquals("John 11:43", ((STFragment) current()).getBarTitle().toString());
        // Two points are earned for the audio review, and the next verse gets a stat row with
        // TypingMode "3".
        assertEquals(before + 2, points());
        assertEquals("3", Query.SELECT("TypingMode").FROM("MemoryVerseStats").WHERE("MemoryVerseGuid", next).ExecuteString(a));
    }

    // K3: the music button asks for the audio library (READ_MEDIA_AUDIO) and opens the picker; with music chosen it offers to stop it
    @Test
    public void pickOrStopBackgroundMusic() {
        openVerse();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        a.findViewById(R.id.btnMusic).performClick();
        idleUntil(() -> true);
        // The picker is wrapped in a chooser; its EXTRA_INTENT is the pick request on the external
        // audio library.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // A stored BGMusic value makes the button offer to stop the music instead of opening the
        // picker.
        Preferences.putString("BGMusic", "content://media/external/audio/media/7");
        a.findViewById(R.id.btnMusic).performClick();
        idleUntil(() -> true);
        tapDialogButton(a.getString(R.string.memorize_music_stop));
        assertEquals("", Preferences.getString("BGMusic"));
        // With music already chosen, no picker is started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // K3: music chosen while no verse plays starts the music; the service keeps running
    @Test
    public void setMusicWhileNothingPlays() {
        Uri music = Uri.parse("content://media/external/audio/media/7");
        // Registers the content URI with the shadow, so the background player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, music), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Built without a start intent, so no verse is playing.
        STAudioService service = Robolectric.buildService(STAudioService.class).create().get();
        // Music is set by a local broadcast carrying the URI and the service's content type.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(STAudioService.ACTION_SET_MUSIC).setDataAndType(music, STAudioService.CONTENT_TYPE));
        idleUntil(() -> true);
        assertEquals(music.toString(), Preferences.getString("BGMusic"));
        // mbgPlayer is the background-music player; it must be playing while the service is still
        // alive.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(service, "mbgPlayer")).isPlaying());
    }
}
