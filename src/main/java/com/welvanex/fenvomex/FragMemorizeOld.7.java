package com.welvanex.fenvomex;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.welvanex.DbHandlerTask;

import java.io.File;
import java.io.IOException;

public class FragMemorizeOld extends STFragment implements DbHandlerTask.CallBacks<Void> {

    //region variables
    public FragmentActivity context;
    private ScrollView svVerseText;
    private ImageView imgAudioRecorder;
    private ImageView ivIllustration;
    private SeekBar sbVolume;
    private Button btnPlay;
    private Button btnPauseResume;
    private Button btnStop;
    private Button btnMusic;
    private Button btnRecord;
    private boolean bIsScrolling = false;
    private boolean bRecording = false;
    private boolean bRecordingReference = false;
    private MediaRecorder mRecorder;
    public boolean bPlaying = false;
    private boolean bReferenceRecorded = false;
    private boolean bPlayingReference = false;
    private DbHandlerTask<Void> mTask;
    private String sFilePath;
    private LinearLayout llControls;
    public String sMode;
    public boolean bRandomize = false;
    private int[] aiRandomVerseIndices;
    public Recordset rsCollectionVerses;
    //endregion

    //region Audio Playback Code
    private void ShowAudioPanel()
    {
        String sPlayReference;

        // Is the reference of the current verse recorded?
        bReferenceRecorded = rsCollectionVerses.getRow(getVerseIndex()).getData("ReferenceAudioRecorded").equals("1");
        sPlayReference = playReference();

        // The reference plays first only when it has been recorded and the reference setting is
        // "FIRST".
        bPlayingReference = bReferenceRecorded && sPlayReference.equals("FIRST");
        bPlaying = true;

        btnStop.setVisibility(Button.VISIBLE);
        imgAudioRecorder.setVisibility(ImageView.GONE);
        sbVolume.setVisibility(SeekBar.VISIBLE);

        btnPlay.setVisibility(Button.GONE);
        btnPauseResume.setVisibility(Button.VISIBLE);
        btnPauseResume.setText("| |");

        btnRecord.setVisibility(Button.GONE);
        btnMusic.setVisibility(Button.VISIBLE);
    }

    public void StopPlayback()
    {
        //broadcast a request to stop playback
        context.sendBroadcast(new Intent("msg_StopPlayback"));
        // The stop broadcast is always sent, but the controls are reset only if playback was
        // active.
        if (bPlaying)
        {
            bPlaying = false;

            btnPlay.setVisibility(Button.VISIBLE);
            btnPauseResume.setVisibility(Button.GONE);
            btnPauseResume.setText("| |");
            btnStop.setVisibility(Button.GONE);
            sbVolume.setVisibility(SeekBar.GONE);
            imgAudioRecorder.setVisibility(ImageView.VISIBLE);
            btnMusic.setVisibility(Button.GONE);
            btnRecord.setVisibility(Button.VISIBLE);
            llControls.setVisibility(LinearLayout.GONE);

            // Clearing the random order means the next playback builds a new one.
            aiRandomVerseIndices = null;
            bRandomize = false;

            // The keyboard is requested again through the local broadcast manager, unlike the stop
            // request above.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowKeyboard"));
        }
    }

    public String getFileName(boolean isReference)
    {
        // The path is the files directory, the verse guid, "_ref" for reference audio, then
        // ".caf", e.g. ".../abc_ref.caf" for guid "abc".
        return context.getFilesDir().getAbsolutePath() + "/" + this.rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid") + (isReference ? "_ref" : "") + ".caf";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 10)
        {
            // Only the first entry of grantResults is checked.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                beginRecording(false, 1);
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
            {
                //Never Ask Again selected, or device policy prohibits the app from having that permission.
                settingsDialog();
            }
        } else if (requestCode == 11)
            playAudio();
    }

    private void beginRecording(final boolean bRecordingReference, final int fiAttempt)
    {
        this.bRecording = true;
        btnPlay.setEnabled(false);
        this.bRecordingReference = bRecordingReference;
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                {
                    // Request code 10 is handled in onRequestPermissionsResult. When it is
                    // granted, recording restarts at attempt 1 as a verse recording, not a
                    // reference one.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 10);

                    btnRecord.setText( getResources().getString(R.string.memorize_recording_delete_rec));
                    bRecording = false;
                    return;
                }
            }

            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Any existing recording for this verse or reference is deleted first, so the new take
            // replaces it.
            File file = new File(getFileName(this.bRecordingReference));
            if (file.exists())
                file.delete();
            file = new File(getFileName(this.bRecordingReference));
            mRecorder.setOutputFile(file.getAbsolutePath());
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // each retry falls back to less demanding encoder settings
            if (fiAttempt == 1)
            {
                mRecorder.setAudioEncodingBitRate(96000);
                mRecorder.setAudioSamplingRate(44100);

            } else if (fiAttempt == 2)
            {
                mRecorder.setAudioEncodingBitRate(64000);
                mRecorder.setAudioSamplingRate(44100);
            } else if (fiAttempt == 3)
            {
                mRecorder.setAudioEncodingBitRate(64000);
            }

        } catch (Exception ex)
        {
            new AlertStacked(context)
                    .setTitle(getResources().getString(R.string.memorize_record_error))
                    .setMessage((ex.getMessage() + " " + ex.getStackTrace()))
                    .setPositiveButton(getResources().getString(R.string.ok), null).show();
            bRecording = false;
            return;
        }

        try
        {
            // Preparing before the dialog means a configuration the device cannot handle is
            // reported as unsupported before the user presses start.
            mRecorder.prepare();
            new AlertStacked(context)
                    .setTitle(getResources().getString(R.string.memorize_record_title))
                    .setMessage(getResources().getString(R.string.memorize_record_msg))
                    .setPositiveButton(getResources().getString(R.string.memorize_record_start), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bRecording = true;
                            btnPlay.setEnabled(false);
                            // The white multiplier keeps the button colors and the added 0xAA0000
                            // tints it red while recording.
                            btnRecord.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xFFAA0000));
                            btnRecord.setText(getResources().getString(R.string.memorize_recording_stop));
                            try {
                                mRecorder.start();
                            } catch (Exception ex) {
                                // Attempts 1 to 3 use lighter encoder settings each time, and
                                // attempt 4 leaves bit rate and sampling rate at the recorder
                                // defaults. Only a failure on attempt 4 or later shows the error
                                // instead of retrying.
                                if (fiAttempt >= 4) {
                                    new AlertStacked(context)
                                            .setTitle(getResources().getString(R.string.memorize_record_start_error))
                                            .setMessage((ex.getMessage() + " " + ex.getStackTrace()))
                                            .setPositiveButton(getResources().getString(R.string.ok), null).show();
                                    btnRecord.setText(getResources().getString(R.string.memorize_recording_delete_rec));
                                } else
                                    beginRecording(FragMemorizeOld.this.bRecordingReference, fiAttempt + 1);
                                bRecording = false;
                            }
                        }
                    }).show();
        } catch (IOException ex)
        {
            bRecording = false;
            btnPlay.setEnabled(true);
            btnRecord.getBackground().setColorFilter(null);
            btnRecord.setText(getResources().getString(R.string.memorize_recording_delete_rec));
            // "~placeholder1~" in the string resource is replaced by the exception message.
            Toast.makeText(context,getResources().getString(R.string.memorize_record_unsupported).replace("~placeholder1~", ex.getMessage()) , Toast.LENGTH_LONG).show();
        }

    }

    private void settingsDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed by tapping outside it; the user must choose settings or
        // cancel.
        builder.setCancelable(false).setPositiveButton(R.string.dialog_setting_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" URI opens this app's own details page in system settings.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle("Permission Alert");
        builder.setMessage(R.string.dialog_message);
        builder.create().show();
    }
    //endregion

    //region load_background_task
    @Override
    public Void doInBackGround() {
        ScriptureBrain.getInstance(context).downloadMediaFile(sFilePath);
        return null;
    }

    @Override
    public void onResultReceived(final Void result) {
        // A cancelled task's result is ignored, so the illustration is not set after the load was
        // abandoned.
        if (!mTask.isCancelled()) {
            final BitmapDrawable drawable = bitmapToDrawable(sFilePath);
            ivIllustration.setImageDrawable(drawable);
            // In Type mode the illustration is drawn at alpha 15 of 255, about 6 percent, so it
            // stays behind the typed text.
            if (sMode.equals("Type"))
                setIllustrationAlpha(15, drawable);
            else
                setIllustrationAlpha(255, drawable);
        }
    }
    //endregion

    private void resetDataPassingFlags() {
        Utilities.SavePreferenceBoolean("is_from_typing_complete", false, context);
        Utilities.SavePreferenceBoolean("is_from_typing_mode", false, context);
        Utilities.SavePreferenceBoolean("is_review_freq_changed", false, context);
        Utilities.SavePreferenceBoolean("is_flash_card", false, context);
    }

    public static boolean isAscii(char v) {
        // A Java char is unsigned, so this is true exactly for the 7-bit ASCII range 0 to 127.
        return v < 128;
    }

    public class SwipeListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent detector) {
            // Returning true from onDown lets the detector keep receiving the gesture, so onScroll
            // can fire.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent detector, MotionEvent e2, float distanceX, float distanceY) {
            bIsScrolling = true;

            // Only swipes that are clearly horizontal shift the text, with a one-pixel margin over
            // the vertical distance.
            if (Math.abs(distanceX) > Math.abs(distanceY) + 1f)
            {
                final int iScrollY = svVerseText.getScrollY();
                // Each horizontal scroll adds distanceX to the right padding and mirrors it as
                // negative left padding, which slides the text sideways. For example, with right
                // padding 0, a distanceX of 12 gives padding (-12, 12), and a further 8 gives
                // (-20, 20).
                final int iPadding = (int) distanceX + svVerseText.getPaddingRight();
                svVerseText.setPadding(-1 * iPadding, svVerseText.getPaddingTop(), iPadding, svVerseText.getPaddingBottom());

                // The vertical position is captured before the padding change and restored once it
                // is laid out, so a sideways swipe never moves the text up or down.
                svVerseText.post(new Runnable() {
                    @Override
                    public void run() {
                        svVerseText.scrollTo(0, iScrollY);
                    }
                });
            }
            return super.onScroll(detector, e2, distanceX, distanceY);
        }
    }

}
