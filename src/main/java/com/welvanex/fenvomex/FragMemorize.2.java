package com.welvanex.fenvomex;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerseStat;
import com.welvanex.step_view.StepClickListener;
import com.welvanex.step_view.StepView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * Shows a verse to be typed one key at a time in Type, Memorize, Master and ProblemAreas modes,
 * colouring each revealed part by correctness. It also hosts the audio record and playback
 * controls for the current verse.
 */
public class FragMemorize extends STFragment implements DbHandlerTask.CallBacks<Void>, View.OnClickListener,
        StepClickListener {

    private RelativeLayout llMemorize;
    private LinearLayout llPlayEachEntry;
    private LinearLayout llPlayOnlyTheNext;
    private LinearLayout llReferenceDrill;
    private LinearLayout llShuffle;
    private ImageView ivIllustration;
    private LinearLayout llControls;
    private ToggleButton tbPlayCollection;
    private ToggleButton tbReferenceDrill;
    private ProgressBar pbPlayNext;
    private ProgressBar mModeProgress;
    private TextView tvPlayNext;
    private ToggleButton tbPlayReference;
    private SeekBar sbVolume;
    private ImageView btnMusic;
    private ImageView btnStop;
    private ImageView btnRecord;
    private ImageView btnPlay;
    private ImageView btnPauseResume;
    private TextView tvPlayEachEntry;
    private ToggleButton tbShuffle;

    private StepView mStepView;
    private FragmentActivity context;

    private LocalBroadcastManager localMgr;

    private TextView tvOriginal;
    private EditText txtInput;
    private TextView tvStats;

    private ScrollView svVerseText;
    private String sVerseReference;
    private String sVerseGuid;
    private ArrayList<String> asVerseWords;
    private ArrayList<Integer> aiDashIndices;
    private ArrayList<String> asVerseReferenceWords;

    private int iCharacterPosition;

    private boolean bFirstLetterOnly;
    /**
     * While false, every change to txtInput is cleared without being graded.
     */
    private boolean bListenForTextChanges = true;
    private String sFullVerseText;
    private SpannableStringBuilder ssbOriginalText;
    private SpannableStringBuilder ssbCompletedText = null;
    private BitmapDrawable img;
    private int iSkippedChars;
    private StringBuilder sbErrorIndices;
    private boolean bVibrateOnError;
    private boolean bBeepOnError;
    private HashMap<Character, String> hmKeyMappings;
    private int iKeyStrokesCorrect;
    private boolean bFlashNextButton;
    private int iTotalKeyStrokesCorrect;
    private int iTotalSkippedChars;
    private boolean bCombineVerses;
    private int iStartingVerseIndex;
    private String sVerseStart;
    private int iTotalBlanksCount;
    private String sMode;
    private int iSuccessfullyReviewed;
    private int iCurrentBucket;
    private boolean bRandomize = false;
    private StringBuilder sbTypedReference;

    private boolean bShowingModalFragment = false;

    private ToneGenerator tg = null;

    private String sUserMessage;
    private boolean bReviewBucketAdvance = false;

    private int iCurrentChar;
    private int iWordIndex;
    private int iBlanksCount;
    private boolean bAutoChangeToNumericKeyboard = true;
    private int iSentenceCount;
    private int iPointsGiven = 0;
    private int iPointsGivenCombined;
    private int iSelectedTypingMode;
    private int iFlashTypingMode;
    private boolean bContinueAdvancesVerse;
    private boolean bVerseLoaded = false;

    private int iVolume;
    private boolean bChangingMultiToggle = false;
    private boolean bPlaying = false;
    private boolean bIgnoreReload = false;
    private int iPlayEachEntry = 1;
    private int iPlayNext = 0;
    private String sCurrentWord;
    private int iStartIndex = 0;
    private int _verseIndex;

    private Recordset rsCollectionVerses;

    private Handler mHandler;

    /**
     * Words contained in this string are skipped in first-letter mode. Leading characters from it
     * are passed over when finding a word's first letter.
     */
    private String strSpecialChars = " \"\'~!@#$%^&*(_+-=[{;\':,./<?\\|`\u2018\u201c";
    private final Pattern pattern = Pattern.compile("(\\s|:|-)+\\S+?((\\s|:|-)+|$)");
    /**
     * Time of the last accepted record click, used by the one-second guard.
     */
    private long lastRecordButtonClick = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_memorize, container, false);

        llMemorize = (RelativeLayout) view.findViewById(R.id.llMemorize);
        llPlayEachEntry = (LinearLayout) view.findViewById(R.id.llPlayEachEntry);
        llPlayOnlyTheNext = (LinearLayout) view.findViewById(R.id.llPlayOnlyTheNext);
        llReferenceDrill = (LinearLayout) view.findViewById(R.id.llReferenceDrill);
        llShuffle = (LinearLayout) view.findViewById(R.id.llShuffle);
        ivIllustration = (ImageView) view.findViewById(R.id.ivIllustration);
        llControls = (LinearLayout) view.findViewById(R.id.llControls);
        // The audio controls start hidden.
        llControls.setVisibility(View.GONE);
        tbPlayCollection = (ToggleButton) view.findViewById(R.id.tbPlayCollection);
        tbPlayCollection.setChecked(Preferences.getBoolean("Audio_PlayEntireCollection", false));
        tbPlayCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean("Audio_PlayEntireCollection", isChecked);
                SendAudioControlValues();
            }
        });

        tbReferenceDrill = (ToggleButton) view.findViewById(R.id.tbReferenceDrill);
        tbReferenceDrill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SendAudioControlValues();
            }
        });
        pbPlayNext = (ProgressBar) view.findViewById(R.id.pbPlayNext);
        mModeProgress = (ProgressBar) view.findViewById(R.id.progress);
        tvPlayNext = (TextView) view.findViewById(R.id.tvPlayNext);
        tbPlayReference = (ToggleButton) view.findViewById(R.id.tbPlayReference);
        tbPlayReference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked below fires this listener again, and the flag makes that nested call
                // return at once.
                if (bChangingMultiToggle) return;
                // Cycle the three-state toggle: FIRST -> LAST -> off
                if (!isChecked && tbPlayReference.getTextOn().equals("FIRST")) {
                    // Unchecking while the label reads FIRST switches the label to LAST and checks
                    // the button again. Unchecking from LAST leaves it off, with FIRST as the next
                    // label.
                    tbPlayReference.setTextOn("LAST");
                    bChangingMultiToggle = true;
                    tbPlayReference.setChecked(true);
                    bChangingMultiToggle = false;
                } else {
                    tbPlayReference.setTextOn("FIRST");
                }
                // Values are sent 250 ms later, after any programmatic re-check has finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SendAudioControlValues();
                    }
                }, 250);
            }
        });
        sbVolume = (SeekBar) view.findViewById(R.id.sbVolume);
        // With no stored volume, the seek bar's layout value is used.
        iVolume = Preferences.getInt("BGMusicVolume", sbVolume.getProgress());
        sbVolume.setProgress(iVolume);
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Preferences.putInt("BGMusicVolume", progress);
                iVolume = progress;
                SendAudioControlValues();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        btnMusic = (ImageView) view.findViewById(R.id.btnMusic);
        btnMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 33, reading audio files needs READ_MEDIA_AUDIO, and older versions use
                // READ_EXTERNAL_STORAGE. Request code 1 identifies this request in the permission
                // result.
                executeWithPermission(1, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE");
            }
        });

        btnStop = (ImageView) view.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopPlayback();
            }
        });

        btnRecord = (ImageView) view.findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Nothing can be recorded until the verses are loaded and the index is in range.
                if (context == null || rsCollectionVerses == null) {
                    return;
                }

                if (!isValidVerseIndex()) {
                    return;
                }

                // ignore clicks within a second of the previous one
                long now = System.currentTimeMillis();
                // Clicks less than one second after the last accepted click are ignored.
                if (now - lastRecordButtonClick < 1000) return;
                lastRecordButtonClick = now;

                // Without a license an upgrade prompt is shown and nothing else happens.
                if (!Utilities.isLicensed(context)) {
                    new AlertStacked(context)
                            .setTitle(R.string.memorize_upgrade)
                            .setMessage(getString(R.string.memorize_upgrade_msg_audio).replace("~placeholder1~", getString(R.string.memorize_upgrade_msg_audio_end)))
                            .setPositiveButton(R.string.memorize_upgrade_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // bVerseLoaded is cleared before leaving for the upgrade
                                    // screen.
                                    bVerseLoaded = false;
                                    Utilities.HideKeyboard(context);
                                    Utilities.transact(new FragSubscriptionUpgrade());
                                }
                            })
                            .setNeutralButton(R.string.memorize_upgrade_no, null)
                            .setCancelable(true)
                            .show();
                    return;
                }

                executeWithPermission(10, "android.permission.RECORD_AUDIO");
            }
        });

        btnPlay = (ImageView) view.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!Utilities.isLicensed(context)) {
                    new AlertStacked(context)
                            .setTitle(R.string.memorize_upgrade)
                            .setMessage(getString(R.string.memorize_upgrade_msg_audio).replace("~placeholder1~", getString(R.string.memorize_upgrade_msg_audio_end)))
                            .setPositiveButton(R.string.memorize_upgrade_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    bVerseLoaded = false;
                                    Utilities.HideKeyboard(context);
                                    Utilities.transact(new FragSubscriptionUpgrade());
                                }
                            })
                            .setNeutralButton(R.string.memorize_upgrade_no, null)
                            .setCancelable(true)
                            .show();
                    return;
                }

                // Playback is offered only for a verse whose VerseAudioRecorded value is "1".
                if (!rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
                    new AlertStacked(context)
                            .setTitle(R.string.memorize_play_none)
                            .setMessage(R.string.memorize_play_none_msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                executeWithPermission(11, "android.permission.READ_PHONE_STATE");
            }
        });

        btnPauseResume = (ImageView) view.findViewById(R.id.btnPauseResume);
        btnPauseResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.welvanex.fenvomex.action.TOGGLE_PAUSE");
                localMgr.sendBroadcast(intent);
            }
        });
        tvPlayEachEntry = (TextView) view.findViewById(R.id.tvPlayEachEntry);
        Button btnPlayEachEntryPlus = (Button) view.findViewById(R.id.btnPlayEachEntryPlus);
        btnPlayEachEntryPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iPlayEachEntry++;
                // Repeats per entry stay between 1 and 25.
                if (iPlayEachEntry > 25) iPlayEachEntry = 25;
                tvPlayEachEntry.setText(getPlayTimeText(iPlayEachEntry));
                SendAudioControlValues();
            }
        });
        Button btnPlayEachEntryMinus = (Button) view.findViewById(R.id.btnPlayEachEntryMinus);
        btnPlayEachEntryMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iPlayEachEntry--;
                if (iPlayEachEntry < 1) iPlayEachEntry = 1;
                tvPlayEachEntry.setText(getPlayTimeText(iPlayEachEntry));
                SendAudioControlValues();
            }
        });
        Button btnPlayNextPlus = (Button) view.findViewById(R.id.btnPlayNextPlus);
        btnPlayNextPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first step up from 0 fixes the current verse as the start of the range.
                if (iPlayNext == 0) iStartIndex = _verseIndex;
                // The count stops where start plus count reaches the last index, so 10 verses
                // starting at index 7 allow at most 2.
                if (iPlayNext + iStartIndex < rsCollectionVerses.recordCount - 1) {
                    iPlayNext++;
                }
                tvPlayNext.setText(getPlayTimeText(iPlayNext));

                // The bar's maximum is the number of verses after the start, and a count of 0
                // shows the bar full.
                pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
                pbPlayNext.setProgress(iPlayNext > 0 ? iPlayNext : pbPlayNext.getMax());
                SendAudioControlValues();
            }
        });

        Button btnPlayNextMinus = (Button) view.findViewById(R.id.btnPlayNextMinus);
        btnPlayNextMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iPlayNext > 0) {
                    iPlayNext--;
                }
                tvPlayNext.setText(getPlayTimeText(iPlayNext));

                pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
                pbPlayNext.setProgress(iPlayNext > 0 ? iPlayNext : pbPlayNext.getMax());
                SendAudioControlValues();
            }
        });

        tbShuffle = (ToggleButton) view.findViewById(R.id.tbShuffle);
        tbShuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bRandomize = isChecked;
                // A new shuffled order is built each time shuffle is turned on.
                if (bRandomize) loadRandomVerseIndices();
                SendAudioControlValues();
            }
        });

        RelativeLayout llContainer = (RelativeLayout) view.findViewById(R.id.llContainer);

        svVerseText = (ScrollView) view.findViewById(R.id.svVerseText);
        tvOriginal = (TextView) view.findViewById(R.id.tvOriginal);
        txtInput = (EditText) view.findViewById(R.id.txtInput);
        tvStats = (TextView) view.findViewById(R.id.tvStats);
        tvOriginal.setTextColor(Color.parseColor("#999999"));
        // set text size on original verse
        int fontSize = Preferences.getInt("FontSize", 2);
        // FontSize runs from 0 to 4 with a default of 2; any other value keeps the layout's size.
        if (fontSize == 0) { //SMALLEST
            tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.Font_XSmall2));
        } else if (fontSize == 1) { //SMALL
            tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.Font_XSmall));
        } else if (fontSize == 2) { //MEDIUM
            tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.Font_Medium));
        } else if (fontSize == 3) { //LARGE
            tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.Font_XLarge));
        } else if (fontSize == 4) { //LARGEST
            tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.Font_XLarge2));
        }
        // Asks the layouts above llContainer not to intercept touch events.
        llContainer.requestDisallowInterceptTouchEvent(true);
        svVerseText.setOnTouchListener(new OnSwipeTouchListener(context) {
            private float startX, startY;
            private long startTime;
            private boolean isSwipeInProgress = false; // Track swipe progress

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        startTime = System.currentTimeMillis();
                        isSwipeInProgress = false; // Reset swipe progress
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float deltaX = Math.abs(event.getX() - startX);
                        float deltaY = Math.abs(event.getY() - startY);
                        // If there's significant movement, it's likely a swipe
                        if (deltaX > 50 || deltaY > 50) {
                            isSwipeInProgress = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        long duration = System.currentTimeMillis() - startTime;
                        deltaX = Math.abs(event.getX() - startX);
                        deltaY = Math.abs(event.getY() - startY);
                        // Only open keyboard if it's a tap (not a swipe)
                        if (!isSwipeInProgress && duration < 300 && deltaX < 30 && deltaY < 30 && !bPlaying) {
                            txtInput.requestFocus();
                            Utilities.ShowKeyboard(FragMemorize.this.context, txtInput);
                        }
                        break;
                }
                // Events are passed on so the base listener still detects swipes.
                return super.onTouch(v, event);
            }

            @Override
            public void onSwipeRight() {
                // In a combined range the verse changes at once, with no slide and no playback
                // handoff.
                if (bCombineVerses) {
                    Log.e("Swipe Previous", "Swipe Previous");
                    cmdPrevious();
                } else {
                    // Slides the text out to the right in 100 ms, changes verse when that ends,
                    // then slides the new text in from the left.
                    TranslateAnimation slideOut = new TranslateAnimation(0, svVerseText.getWidth(), 0, 0);
                    slideOut.setDuration(100);
                    slideOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            svVerseText.clearAnimation();
                            cmdPrevious();
                            // While playing, move playback to the new verse if it has audio, otherwise stop
                            if (bPlaying) {
                                // Checked after the verse has changed, against the verse now
                                // shown; playback follows only if that verse has recorded audio.
                                if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
                                    localMgr.sendBroadcast(new Intent("msg_ChangeVerseIndex").putExtra("_verseIndex", _verseIndex));
                                } else {
                                    StopPlayback();
                                }
                            }
                            TranslateAnimation slideIn = new TranslateAnimation(-1 * svVerseText.getWidth(), 0, 0, 0);
                            slideIn.setDuration(100);
                            slideIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    svVerseText.clearAnimation();
                                }
                            });
                            svVerseText.startAnimation(slideIn);
                        }
                    });
                    svVerseText.startAnimation(slideOut);
                }
            }

            @Override
            public void onSwipeLeft() {
                // As with the right swipe, a combined range changes at once, with no slide and no
                // playback handoff.
                if (bCombineVerses) {
                    Log.e("Swipe Previous", "Swipe Previous");
                    cmdPrevious();
                } else {
                    // Mirror of the right swipe: out to the left, cmdNext, then in from the right.
                    TranslateAnimation slideOut = new TranslateAnimation(0, -1 * svVerseText.getWidth(), 0, 0);
                    slideOut.setDuration(100);
                    slideOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            svVerseText.clearAnimation();
                            cmdNext(false);
                            // While playing, move playback to the new verse if it has audio, otherwise stop
                            if (bPlaying) {
                                if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
                                    localMgr.sendBroadcast(new Intent("msg_ChangeVerseIndex").putExtra("_verseIndex", _verseIndex));
                                } else {
                                    StopPlayback();
                                }
                            }
                            TranslateAnimation slideIn = new TranslateAnimation(svVerseText.getWidth(), 0, 0, 0);
                            slideIn.setDuration(100);
                            slideIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    svVerseText.clearAnimation();
                                }
                            });
                            svVerseText.startAnimation(slideIn);
                        }
                    });
                    svVerseText.startAnimation(slideOut);
                }
            }
        });

        txtInput.addTextChangedListener(new TextWatcher() {

            long lTimeStamp = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keystrokes that arrive while input is blocked are discarded, not queued.
                if (!bListenForTextChanges) {
                    editable.clear();
                    return;
                }

                String tmpTxt = editable.toString();

                // If more than one character is present, keep only the last one
                if (tmpTxt.length() > 1) {
                    tmpTxt = tmpTxt.substring(tmpTxt.length() - 1, tmpTxt.length());
                }

                if (null == tmpTxt || tmpTxt.equals(null)) {
                    // If nothing was typed, clear and exit function
                    editable.clear();
                    return;
                }

                if (tmpTxt.toString().equals("") || tmpTxt.length() <= 0) {
                    // If nothing was typed, clear and exit function
                    editable.clear();
                    return;
                }

                // In first-letter mode the spaces between words are inserted automatically.
                if (bFirstLetterOnly && tmpTxt.toString().equals(" ")) {
                    // Spaces are ignored in first letter mode
                    editable.clear();
                    return;
                }

                long lTimeStampNew = new DateTime().getMillis();
                // Changes closer together than 50 ms are neither graded nor cleared, so the
                // character stays in the field. Because only the field's last character is graded
                // next time, the earlier one is dropped: "a" then "b" 30 ms later grades only "b".
                if (lTimeStampNew < lTimeStamp + 50) {
                    // If text is being changed more often than every 50ms, do nothing
                    return;
                }
                lTimeStamp = lTimeStampNew;

                // From here to the end of this method, and for as long as bResumeListening stays
                // false, every edit is cleared unread at the top of this method.
                bListenForTextChanges = false;

                String testSource = tmpTxt.toString().toLowerCase();

                // Fade the title as the verse nears completion
                float pctComplete;
                if (bFirstLetterOnly) {
                    // Fade example: with a 57-character text the divisor is 8. At iCurrentChar 3
                    // the fraction is 4/8, iProgress is 127 and the title alpha is 128; from
                    // iCurrentChar 7 on the alpha stays at 0.
                    pctComplete = (iWordIndex + 1.0f) / (asVerseWords.size() - 7.0f);
                } else {
                    pctComplete = (iCurrentChar + 1.0f) / (sFullVerseText.length() - 49.0f);
                }
                int iProgress = (int) (pctComplete * 255);
                // iProgress at or above 255 is capped, so the alpha never drops below 0.
                setTitle(getActivity(), sVerseReference, 255 - (iProgress >= 255 ? 255 : iProgress));

                // Every later verse of a combined range begins with one separator character, which
                // is skipped automatically on its first key. The first verse has none.
                int _startOffset = (bCombineVerses && _verseIndex == iStartingVerseIndex) ? 0 : 1;   // adjust for start verse of combined ranges so that we take 0 char offset into account

                // At the first character or word of a Memorize or Master run, the illustration is
                // set back to alpha 15.
                if (((bFirstLetterOnly && iWordIndex == 0) || (!bFirstLetterOnly && iCurrentChar == 0)) && (sMode.equals("Memorize") || sMode.equals("Master"))) {
                    // Restore illustration
                    setIllustrationAlpha(15, img);
                }

                String sKeyMap = "";
                if (!bFirstLetterOnly) {

                    // sKeyMap is the set of characters accepted for the typed key. For ASCII input
                    // it is the hmKeyMappings entry, and for anything else it is the typed
                    // character alone.
                    if (isAscii(testSource.charAt(0))) {
                        sKeyMap = hmKeyMappings.get(testSource.charAt(0));
                    } else {
                        sKeyMap = String.valueOf(testSource.charAt(0));
                    }

                    char cInput = testSource.charAt(0);
                    // Both sides are lower case, so letter case never counts as an error.
                    char cCorrect = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));

                    String strSkipped = "";
                    boolean bVerseStartSkipped = false;

                    if (bCombineVerses) {
                        if (_verseIndex > iStartingVerseIndex && iCurrentChar == 0) {
                            // skip the separator at the start of a following combined verse
                            iSkippedChars++;
                            iCurrentChar++;
                            strSkipped += cCorrect;
                            cCorrect = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
                        }

                        // The whole number of sVerseStart.length() characters is skipped at once
                        // only when the cursor sits exactly on its first character. Typing a digit
                        // there grades the number one digit at a time instead.
                        if (iCurrentChar == _startOffset && !Pattern.compile("[0-9]").matcher(Character.toString(cInput)).matches()) {
                            // skip the verse number unless the user is typing digits
                            int iTmpStartIndex = sVerseStart.length();
                            iSkippedChars += iTmpStartIndex;
                            iCurrentChar += iTmpStartIndex;
                            strSkipped += sVerseStart;
                            cCorrect = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
                            bVerseStartSkipped = true;
                        }
                    }

                    // advance through characters that aren't letters or digits, unless the typed one matches
                    Pattern skippablePattern = Pattern.compile("[^a-zA-Z0-9]");
                    Matcher matcher = skippablePattern.matcher(Character.toString(cCorrect));
                    boolean bReachedEnd = false;
                    boolean bSpecialMatched = false;
                    // Spaces, punctuation and any letter outside a–z, accented ones included, are
                    // revealed without grading and counted in iSkippedChars, so they do not lower
                    // accuracy. Only when the user types that exact character is it graded as a
                    // hit. With ", a" ahead and "a" typed, two characters are skipped and "a" is
                    // graded.
                    while (matcher.matches()) {
                        if (cCorrect == cInput) {
                            bSpecialMatched = true;
                            break;
                        }
                        iSkippedChars++;
                        iCurrentChar++;
                        strSkipped += cCorrect;
                        if (iCurrentChar < sFullVerseText.length()) {
                            cCorrect = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
                            matcher = skippablePattern.matcher(Character.toString(cCorrect));
                        } else {
                            // Skipping ran off the end of the text. The typed character is
                            // consumed without counting as correct or as an error, and the chunk
                            // holds only the skipped characters.
                            bReachedEnd = true;
                            break;
                        }
                    }

                    boolean bError = false;
                    if (!bReachedEnd) {
                        // From here iCurrentChar points past the graded character, so iCurrentChar
                        // - 1 is its position, both for the error index and for the revealed
                        // chunk.
                        iCurrentChar++;
                        // The keyboard follows the next expected character: numeric before a
                        // digit, text otherwise.
                        if (bAutoChangeToNumericKeyboard && iCurrentChar < sFullVerseText.length() && Character.toString(sFullVerseText.charAt(iCurrentChar)).matches("\\d+")) {
                            //if the next char is a number, change to number keyboard
                            switchToNumericKeyboard();
                        } else {
                            // otherwise switch back to normal keyboard!
                            switchToTextKeyboard();
                        }

                        // It is a miss unless the typed key exactly matched a skippable character,
                        // or its accepted set contains the expected character. A null set always
                        // misses.
                        if (!bSpecialMatched && (sKeyMap == null || sKeyMap.indexOf(cCorrect) < 0)) {
                            // Error indices are relative to the verse text without its
                            // verse-number prefix. For a later verse of a combined range with a
                            // 2-character sVerseStart, a miss at position 5 is recorded as 5 - (2
                            // + 1) = 2.
                            int _iCurrentWord = iCurrentChar - 1; // careful as iCurrentChar is global, so initialize here
                            if (bCombineVerses) {
                                _iCurrentWord -= sVerseStart.length() + (getVerseIndex() == iStartingVerseIndex ? 0 : 1); //accomodate for the beginning of the combined verse reference
                            }
                            // The list is comma-terminated, for example "2,7,".
                            sbErrorIndices.append(Integer.toString(_iCurrentWord));
                            sbErrorIndices.append(',');
                            if (bVibrateOnError) {
                                try {
                                    // The 250 ms vibration uses VibrationEffect from API 26 and
                                    // the older call below it. Any failure is ignored.
                                    Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        vibe.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                                    } else {
                                        vibe.vibrate(250);
                                    }
                                } catch (Exception ex) {
                                    //Device may not have a vibe
                                }
                            }
                            if (bBeepOnError) {
                                try {
                                    // The beep is played only when a ToneGenerator exists.
                                    if (tg != null) {
                                        tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                                    }
                                } catch (Exception ex) {
                                    //Device may not have a beep
                                }
                            }
                            bError = true;
                        } else {
                            iKeyStrokesCorrect++;
                        }
                    }

                    int iTmpStartIndex = sVerseStart.length();

                    // The revealed chunk is the skipped characters plus the graded one, or only
                    // the skipped ones at the end of the text.
                    SpannableStringBuilder ssbTemp = new SpannableStringBuilder(strSkipped + (bReachedEnd ? "" : sFullVerseText.charAt(iCurrentChar - 1)));
                    SpannableStringBuilder trimmedString = new SpannableStringBuilder(strSkipped + (bReachedEnd ? "" : sFullVerseText.charAt(iCurrentChar - 1)));

                    if (bCombineVerses) {
                        // shrink the verse number of combined verses
                        if (bVerseStartSkipped) {
                            RelativeSizeSpan rss = new RelativeSizeSpan(.45f);
                            // Shrinks the verse number to 45% inside this chunk. A later verse's
                            // chunk starts with its separator (_startOffset 1) and the first
                            // verse's chunk starts with the number itself (_startOffset 0). The
                            // span therefore covers _startOffset up to _startOffset plus the
                            // number length.
                            ssbTemp.setSpan(rss, _startOffset, iTmpStartIndex + _startOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            trimmedString.setSpan(new RelativeSizeSpan(.45f), _startOffset, iTmpStartIndex + _startOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (iCurrentChar <= iTmpStartIndex + _startOffset) {
                            ssbTemp.setSpan(new RelativeSizeSpan(.45f), strSkipped.length(), ssbTemp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            trimmedString.setSpan(new RelativeSizeSpan(.45f), strSkipped.length(), ssbTemp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // ssbCompletedText holds the same characters, in the same order, as the typed
                    // prefix of ssbOriginalText. Its length before the append is therefore where
                    // this chunk starts in the original text, and appending anything else to it
                    // would shift every later colour span.
                    int iStart = ssbCompletedText.length();
                    ssbCompletedText.append(ssbTemp);
                    int iEnd = ssbCompletedText.length();

                    splitSpansFromRange(iStart, iEnd, ssbOriginalText);

                    // Add responsive red/black text
                    if (bError) {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.RED), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.BLACK), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The view is updated on a later turn of the message loop, after this callback
                    // has returned.
                    Handler myHandler = new Handler();
                    myHandler.postDelayed(new Runnable() {
                        public void run() {
                            tvOriginal.setText(ssbOriginalText);
                        }
                    }, 1);

                } else { //this is if (bFirstLetterOnly)

                    boolean bSpaceAdded = false;
                    // Empty words, and words contained in strSpecialChars, are not typed. Each
                    // adds one space to the completed text, counts toward iSentenceCount and makes
                    // the coloured range one character longer. At least one typable word must
                    // remain after them, since asVerseWords.get(iWordIndex) follows.
                    while (iWordIndex < asVerseWords.size() && (0 == asVerseWords.get(iWordIndex).length() || strSpecialChars.contains(asVerseWords.get(iWordIndex)))) {
                        ssbCompletedText.append(" ");
                        iWordIndex++;
                        iSentenceCount++;
                        bSpaceAdded = true;
                    }

                    if (isAscii(testSource.charAt(0))) {
                        sKeyMap = hmKeyMappings.get(testSource.charAt(0));
                    } else {
                        sKeyMap = String.valueOf(testSource.charAt(0));
                    }

                    sCurrentWord = asVerseWords.get(iWordIndex);
                    int iWordLength = sCurrentWord.length();
                    char cCorrect = sCurrentWord.toLowerCase().charAt(0);

                    // In this mode the verse number takes sVerseStart.length() entries of
                    // asVerseWords. Word index and character position advance by that same count,
                    // one character per entry.
                    if (bCombineVerses && iWordIndex == _startOffset && !Pattern.compile("[0-9]").matcher(Character.toString(testSource.charAt(0))).matches()) {
                        // skip the verse number unless the user is typing digits
                        int iTmpStartIndex = sVerseStart.length();
                        iSkippedChars += iTmpStartIndex;
                        iWordIndex += iTmpStartIndex;
                        iCharacterPosition += iTmpStartIndex;
                        ssbCompletedText.append(sVerseStart);
                        int iEnd = ssbCompletedText.length();
                        sCurrentWord = asVerseWords.get(iWordIndex);
                        iWordLength = sCurrentWord.length();
                        cCorrect = sCurrentWord.toLowerCase().charAt(0);
                    }

                    // The letter to type is the word's first character not in strSpecialChars, for
                    // example "l" for "(Lord". A word made only of special characters ends on its
                    // last character.
                    int i = 1;
                    for (; i < sCurrentWord.length(); i++) {
                        if (strSpecialChars.contains(String.valueOf(cCorrect))) {
                            cCorrect = sCurrentWord.toLowerCase().charAt(i);
                        } else {
                            // stop at the first character that isn't special
                            break;
                        }
                    }
                    boolean bError = false;
                    if (null != sKeyMap && sKeyMap.indexOf(cCorrect) >= 0) {
                        iKeyStrokesCorrect++;
                    } else {

                        int _iCurrentWord = iWordIndex;
                        if (bCombineVerses) {
                            _iCurrentWord -= (sVerseStart.length()) + (getVerseIndex() == iStartingVerseIndex ? 0 : 1); //accomodate for the beginning of the combined verse reference + off-by-one for each combined subsequent verse
                        }
                        sbErrorIndices.append(Integer.toString(_iCurrentWord));
                        sbErrorIndices.append(',');
                        if (bVibrateOnError) {
                            try {
                                Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibe.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                                } else {
                                    vibe.vibrate(250);
                                }
                            } catch (Exception ex) {
                                //Device may not have a vibe
                            }
                        }
                        if (bBeepOnError) {
                            try {
                                if (tg != null) {
                                    tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                                }
                            } catch (Exception ex) {
                                //Device may not have a beep
                            }
                        }

                        bError = true;
                    }

                    // Every word but the first gets a leading separator, except words inside the
                    // verse-number region of a combined range.
                    String strSpace = "";
                    if (iWordIndex != 0 && (!bCombineVerses || iWordIndex > sVerseStart.length() + _startOffset)) {
                        strSpace = " ";
                    }
                    iWordIndex++;
                    String strNextWord = "";
                    if (iWordIndex < asVerseWords.size()) {
                        strNextWord = asVerseWords.get(iWordIndex);
                    }
                    // asVerseWords ends with the reference words, so this index separates verse
                    // words from reference words. At the boundary only the keyboard is switched.
                    // Before it, a word listed in aiDashIndices is joined to the previous one with
                    // "-" instead of a space.
                    if (iWordIndex == (asVerseWords.size() - asVerseReferenceWords.size())) {
                        if (bAutoChangeToNumericKeyboard && strNextWord.matches("\\d+.*")) {
                            switchToNumericKeyboard();
                        }
                    } else if (iWordIndex < (asVerseWords.size() - asVerseReferenceWords.size())) {
                        if (aiDashIndices.contains(iWordIndex)) {
                            strSpace = "-";
                        }
                    } else {
                        //this is the reference
                        if (sCurrentWord.matches("\\d+.*")) {
                            // Inside the reference, a word starting with a digit takes as its
                            // separator the character of sVerseReference at the last typed
                            // position. Because sbTypedReference carries one extra leading space,
                            // that is the character just before this word. For "Acts 2:38", "
                            // Acts" is typed first (length 5), "2" takes the space at index 4 and
                            // "38" takes ":" at index 6, giving " Acts 2:38". If that character is
                            // a digit, no separator is used.
                            int _startIndex = sbTypedReference.length() - 1;
                            if (_startIndex >= 0) {
                                strSpace = sVerseReference.substring(_startIndex, sbTypedReference.length());
                                if (strSpace.matches("\\d+.*")) {
                                    strSpace = "";
                                }
                            } else {
                                strSpace = " ";
                            }
                        }
                        if (bAutoChangeToNumericKeyboard && strNextWord.matches("\\d+.*")) {
                            switchToNumericKeyboard();
                        } else {
                            switchToTextKeyboard();
                        }
                        sbTypedReference.append(strSpace + sCurrentWord);
                    }
                    ssbCompletedText.append(strSpace + sCurrentWord);
                    int iStart = iCharacterPosition;
                    // The range covers any space added for skipped words, the separator and the
                    // whole word. Position 10 with a skipped-word space, separator " " and "Lord"
                    // gives 10 to 16.
                    int iEnd = iCharacterPosition + +(bSpaceAdded ? 1 : 0) + strSpace.length() + iWordLength;

                    splitSpansFromRange(iStart, iEnd, ssbOriginalText);
                    int iLength = ssbOriginalText.length();
                    // Add responsive red/black text
                    if (bError) {
                        // A red range that overruns the text is moved back so it keeps its length:
                        // with iLength 100, 97 to 102 becomes 92 to 100. A black range is only cut
                        // at the end.
                        if (iEnd > iLength) {
                            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.RED), iStart - (iEnd - iLength), iLength, 0);
                        } else {
                            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.RED), iStart, iEnd, 0);
                        }
                    } else {
                        // add black text for any valid correct words entered
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.BLACK), iStart, (iEnd > ssbOriginalText.length() ? ssbOriginalText.length() : iEnd), 0);
                    }

                    if (bCombineVerses) {
                        if (iWordIndex - 1 - _startOffset < sVerseStart.length()) {
                            int iEndTrim = ssbCompletedText.length();
                        }
                    }

                    Handler myHandler = new Handler();
                    myHandler.postDelayed(new Runnable() {
                        public void run() {
                            tvOriginal.setText(ssbOriginalText);
                        }
                    }, 1);

                    // advance word index
                    iCharacterPosition += iWordLength + strSpace.length() + (bSpaceAdded ? 1 : 0);
                }

                StringBuilder sb2 = new StringBuilder();
                boolean bResumeListening;

                // && binds tighter than ||, so this reads as first-letter mode past the last word,
                // or character mode at the last character.
                if (bFirstLetterOnly && iWordIndex >= asVerseWords.size() || //did we hit the end?
                        (!bFirstLetterOnly && iCurrentChar == sFullVerseText.length())) {
                    sb2.append(getString(R.string.memorize_highlight_next));
                    float pctComteleted;
                    if (bFirstLetterOnly) {
                        // Accuracy is correct keystrokes over graded positions. 45 correct of 50
                        // blanks with 2 skipped gives 45 / 48 × 100 = 93.75, floored to 93 below.
                        pctComteleted = ((float) iKeyStrokesCorrect / (iBlanksCount - iSkippedChars) * 100);
                        iTotalBlanksCount += iBlanksCount;
                    } else {
                        pctComteleted = ((float) iKeyStrokesCorrect / (sFullVerseText.length() - iSkippedChars) * 100);
                    }
                    iTotalKeyStrokesCorrect += iKeyStrokesCorrect;
                    iTotalSkippedChars += iSkippedChars;
                    int iAccuracy = (int) Math.floor(pctComteleted);
                    // The default target is 90. Type mode compares the unrounded percentage and
                    // the other modes the floored one; with whole-number targets both give the
                    // same pass or fail.
                    final int iGoodEnough = Preferences.getInt("TargetAccuracy", 90);
                    // A row whose Memorized value is "1" is treated as a review rather than a new
                    // verse.
                    boolean bInReview = rsCollectionVerses.getRow(getVerseIndex()).getData("Memorized").equals("1");
                    // Type mode always saves its stat with Success "1", whatever the accuracy.
                    // Passing moves on to memorizing (mode 2), and failing repeats typing (mode
                    // 1).
                    if (sMode.equals("Type")) {
                        MemoryVerseStat mvs = new MemoryVerseStat(context);
                        mvs.MemoryVerseGuid = sVerseGuid;
                        mvs.pctAccuracy = Integer.toString((int) pctComteleted);
                        mvs.TypingMode = "0";    // 0 = Type    1 = Memorize    2 = Master
                        mvs.Success = "1";
                        mvs.WPM = "";
                        mvs.Reviewing = bInReview ? "1" : "0";    // 1 is review, 0 is new
                        mvs.ExtraReview = "0";
                        mvs.save();
                        if (pctComteleted >= iGoodEnough) {
                            sUserMessage = getString(R.string.memorize_type_success);
                            sb2 = new StringBuilder("cmdMemorizeIt");
                            iSelectedTypingMode = 2;
                            iFlashTypingMode = 2;
                            bFlashNextButton = true;
                            bContinueAdvancesVerse = false;
                        } else {
                            sUserMessage = getString(R.string.memorize_type_failure) + (bFirstLetterOnly ? getString(R.string.memorize_first_letter) : "");
                            sb2 = new StringBuilder("cmdTypeIt");
                            iSelectedTypingMode = 1;
                            iFlashTypingMode = 1;
                            bFlashNextButton = false;
                            bContinueAdvancesVerse = false;
                        }
                    } else if (sMode.equals("Memorize") || sMode.equals("ProblemAreas")) {
                        SaveHeatMap();
                        if (iAccuracy >= iGoodEnough) {
                            if (!bInReview) {
                                sUserMessage = getString(R.string.memorize_memorize_success);
                                sb2 = new StringBuilder("cmdMasterIt");
                                iSelectedTypingMode = 3;
                                iFlashTypingMode = 3;
                                bFlashNextButton = true;
                                bContinueAdvancesVerse = false;
                            } else if (bCombineVerses) {
                                incrementAndSyncCurrentVerse(false, (int) pctComteleted);
                                iSelectedTypingMode = 2;
                            } else {
                                sUserMessage = getString(R.string.memorize_review_success);
                                int _bucket = incrementAndSyncCurrentVerse(false, (int) pctComteleted);
                                iSelectedTypingMode = 3;
                                iFlashTypingMode = 3;
                                bFlashNextButton = true;
                                bContinueAdvancesVerse = true;
                                // The return value of incrementAndSyncCurrentVerse picks the
                                // message. Any value outside 0 to 4 keeps the review-success
                                // message set above.
                                switch (_bucket) {
                                    case 4:
                                        sUserMessage = getString(R.string.memorize_review_locked).concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                        break;
                                    case 3:
                                        sUserMessage = getString(R.string.memorize_review_maxed).concat(" ").concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                        break;
                                    case 2:
                                        sUserMessage = getString(R.string.memorize_review_advanced).concat(" ").concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                        break;
                                    case 1:
                                        sUserMessage = getString(R.string.memorize_review_success);
                                        break;
                                    case 0:
                                        sUserMessage = getString(R.string.memorize_review_additional);
                                        break;
                                }
                                sb2 = new StringBuilder("cmdNext");
                            }

                            // sendBroadcastSync delivers to every LocalBroadcastManager receiver
                            // before it returns, so bIgnoreReload is true for exactly that
                            // delivery. With the asynchronous sendBroadcast the flag would already
                            // be false again when receivers ran.
                            bIgnoreReload = true;
                            localMgr.sendBroadcastSync(new Intent("msg_VerseEdited"));
                            bIgnoreReload = false;
                        } else {
                            MemoryVerseStat mvs = new MemoryVerseStat(context);
                            mvs.MemoryVerseGuid = sVerseGuid;
                            mvs.pctAccuracy = Integer.toString((int) pctComteleted);
                            mvs.TypingMode = "1";    // 0 = Type    1 = Memorize    2 = Master
                            mvs.Success = "0";
                            mvs.WPM = "";
                            mvs.ExtraReview = "0";
                            if (!bInReview) {
                                sUserMessage = getString(R.string.memorize_memorize_failure);
                                sUserMessage = sUserMessage.replace("~placeholder1~", Integer.toString(iGoodEnough));
                                mvs.Reviewing = "0";    // 1 is review, 0 is new
                            } else {
                                sUserMessage = getString(R.string.memorize_memorize_failure_repeat);
                                sUserMessage = sUserMessage.replace("~placeholder1~", Integer.toString(iGoodEnough));
                                mvs.Reviewing = "1";    // 1 is review, 0 is new
                            }
                            mvs.save();
                            iSelectedTypingMode = 2;
                            iFlashTypingMode = 2;
                            bFlashNextButton = false;
                            bContinueAdvancesVerse = true;
                            sb2 = new StringBuilder("cmdRetry");
                        }
                    } else if (sMode.equals("Master")) {
                        SaveHeatMap();
                        if (iAccuracy >= iGoodEnough) {

                            // Only a perfect Master score earns a point. iPointsGiven accumulates
                            // until it is shown, then is reset.
                            if (iAccuracy == 100) {
                                iPointsGiven += RewardsSystemMethods.givePoints(1, context);
                            }
                            if (!bInReview) {
                                sUserMessage = getString(R.string.memorize_master_success);
                                iSelectedTypingMode = 3;
                                iFlashTypingMode = 0;
                                bFlashNextButton = true;
                                bContinueAdvancesVerse = true;

                                incrementAndSyncCurrentVerse(true, (int) pctComteleted);
                                sb2 = new StringBuilder("cmdNext");
                            } else {
                                sUserMessage = getString(R.string.memorize_review_success);
                                if (bCombineVerses) {
                                    Log.d("bCombine", "without date");
                                    incrementAndSyncCurrentVerse(false, (int) pctComteleted);
                                    iSelectedTypingMode = 3;
                                } else {
                                    int _bucket = incrementAndSyncCurrentVerse(false, (int) pctComteleted);
                                    switch (_bucket) {
                                        case 4:
                                            sUserMessage = getString(R.string.memorize_review_locked).concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                            break;
                                        case 3:
                                            sUserMessage = getString(R.string.memorize_review_maxed).concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                            break;
                                        case 2:
                                            sUserMessage = getString(R.string.memorize_review_advanced).concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                            break;
                                        case 1:
                                            sUserMessage = getString(R.string.memorize_review_success);
                                            break;
                                        case 0:
                                            sUserMessage = getString(R.string.memorize_review_additional);
                                            break;
                                    }
                                    iSelectedTypingMode = 3;
                                    iFlashTypingMode = 0;
                                    bFlashNextButton = true;
                                    bContinueAdvancesVerse = true;
                                    sb2 = new StringBuilder("cmdNext");
                                }
                            }

                            bIgnoreReload = true;
                            localMgr.sendBroadcastSync(new Intent("msg_VerseEdited"));
                            bIgnoreReload = false;
                        } else {
                            MemoryVerseStat mvs = new MemoryVerseStat(context);
                            mvs.MemoryVerseGuid = sVerseGuid;
                            mvs.pctAccuracy = Integer.toString((int) pctComteleted);
                            mvs.TypingMode = "2";    // 0 = Type    1 = Memorize    2 = Master
                            mvs.Success = "0";
                            mvs.WPM = "";
                            mvs.Reviewing = "0";    // 1 is review, 0 is new
                            if (!bInReview) {
                                sUserMessage = getString(R.string.memorize_master_failure).replace("~placeholder1~", Integer.toString(iGoodEnough));
                                mvs.ExtraReview = "0";
                            } else {
                                sUserMessage = getString(R.string.memorize_master_failure_repeat).replace("~placeholder1~", Integer.toString(iGoodEnough));
                                mvs.ExtraReview = "0";
                            }

                            iSelectedTypingMode = 3;
                            iFlashTypingMode = 3;
                            bFlashNextButton = false;
                            bContinueAdvancesVerse = true;
                            mvs.save();

                            sb2 = new StringBuilder("cmdRetry");
                        }
                    }

                    // Sync starts after every completed verse, in every mode, pass or fail.
                    SyncWorker.start(context);

                    String strAccuracyPopupTitle = "";
                    // A combined range toasts each verse's result. It then either moves on to the
                    // next verse of the group or shows one completion screen for the whole group.
                    if (bCombineVerses) { // handle combined references AKA 'groups'

                        strAccuracyPopupTitle = getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(iAccuracy));
                        if (iPointsGiven > 0) {
                            //Points Given
                            strAccuracyPopupTitle += " +".concat(Integer.toString(iPointsGiven)).concat(getString(R.string.memorize_points));
                            // In a group, iSuccessfullyReviewed counts only verses that earned
                            // points, and those points move into iPointsGivenCombined.
                            iSuccessfullyReviewed++;
                            iPointsGivenCombined += iPointsGiven;
                            iPointsGiven = 0;
                        }

                        if (bReviewBucketAdvance) {
                            //Bucket Advance
                            strAccuracyPopupTitle += "  " + Utilities.bucketToFriendlyString(iCurrentBucket, context);
                        }

                        Toast.makeText(context, strAccuracyPopupTitle, Toast.LENGTH_LONG).show();

                        int iMaxIndex = rsCollectionVerses.recordCount - 1;
                        // The group continues only while a next row exists and its "memorized"
                        // value is "1".
                        if (_verseIndex < iMaxIndex && rsCollectionVerses.getRow(_verseIndex + 1).getData("memorized").equals("1")) {

                            if (iAccuracy < iGoodEnough) {
                                Utilities.oneTimeTipWithId("SwipeRightToGoBack", getString(R.string.memorize_swipe_right_title), getString(R.string.memorize_swipe_right_msg), context);
                            }

                            // continue with the next verse of the group
                            _verseIndex++;
                            loadVerse(false);
                            bResumeListening = true;

                        } else {
                            // display an alert message
                            Handler mHandler = new Handler();
                            // Computed now, before the delayed runnable; in first-letter mode it
                            // uses the totals across the whole group.
                            final int _iAccuracy = (int) (bFirstLetterOnly ? (iTotalKeyStrokesCorrect / (float) (iTotalBlanksCount - iTotalSkippedChars) * 100) : (iKeyStrokesCorrect / (float) (ssbCompletedText.length() - iTotalSkippedChars) * 100));
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String strAccuracyPopupMsg = getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(_iAccuracy));

                                    // The title runs from the first verse's start to this verse's
                                    // end, so start 3 and end 7 give a count of 5.
                                    // Integer.parseInt throws if either value is not a number.
                                    String sEnd = rsCollectionVerses.getRow(_verseIndex).getData("refVerseEnd");
                                    String sStart = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refVerseStart");
                                    String sBook = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refBook");
                                    String sChapter = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refChapter");
                                    int iCount = Integer.parseInt(sEnd) - Integer.parseInt(sStart) + 1;
                                    // The index returns to the first verse of the group before the
                                    // completion screen opens.
                                    _verseIndex = iStartingVerseIndex; // Return back to the first verse
                                    // Cleared before it is put into args, so the group screen
                                    // always receives false.
                                    bReviewBucketAdvance = false;
                                    String sHighlightButton;
                                    if (sMode.equals("Type")) {
                                        sUserMessage = getString(R.string.memorize_type_review_success);
                                        sHighlightButton = "cmdMemorizeIt";
                                    } else {
                                        sUserMessage = getString(R.string.memorize_master_review_success).replace("~placeholder1~", Integer.toString(iSuccessfullyReviewed)).replace("~placeholder2~", Integer.toString(iCount));
                                        sHighlightButton = "cmdNext";
                                    }

                                    // Show the typing complete screen for the whole group
                                    Bundle args = new Bundle();
                                    FragTypingCompleteNew ftcn = new FragTypingCompleteNew();

                                    args.putString("accuracy", strAccuracyPopupMsg);
                                    args.putString("message", sUserMessage);
                                    args.putString("title", sBook + " " + sChapter + ":" + sStart + "-" + sEnd);
                                    args.putString("verseGuid", null);
                                    args.putString("highlightButton", sHighlightButton);
                                    args.putBoolean("reviewBucketAdvance", bReviewBucketAdvance);
                                    args.putInt("pointsGiven", iPointsGivenCombined);
                                    args.putInt("iSelectedTypingMode", iSelectedTypingMode);
                                    args.putInt("iFlashTypingMode", iFlashTypingMode);
                                    args.putBoolean("bFlashNextButton", bFlashNextButton);
                                    args.putBoolean("bContinueAdvancesVerse", bContinueAdvancesVerse);
                                    // On the group completion screen, Next always exits.
                                    args.putBoolean("bNextButtonExits", true);
                                    ftcn.setArguments(args);

                                    bShowingModalFragment = true;
                                    // Rebuilds the options menu now that the modal flag is set.
                                    getActivity().invalidateOptionsMenu();
                                    Utilities.transact(ftcn, false);

                                }
                            }, 500);

                            Utilities.HideKeyboard(context);
                            bResumeListening = false;
                        }
                    }
                    else { // handle single verse

                        // display an alert message
                        Handler mHandler = new Handler();
                        final String sHighlightButton = sb2.toString();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been detached during the 500 ms delay, and
                                // getString and getActivity need it attached.
                                if (isAdded()) {

                                    String strAccuracyPopupMsg = getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(iAccuracy));

                                    // add point message
                                    String strAccuracyPopupMsgPoints;
                                    // The "+1" text matches the point given for a perfect Master
                                    // score.
                                    if ((iAccuracy == 100) && (sMode.equals("Master"))) {
                                        strAccuracyPopupMsgPoints = strAccuracyPopupMsg.concat(" +1 ").concat(getString(R.string.memorize_master_review_accuracy_one));
                                    } else {
                                        strAccuracyPopupMsgPoints = getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(iAccuracy));
                                    }

                                    // Show the typing complete screen
                                    Bundle args = new Bundle();
                                    FragTypingCompleteNew ftcn = new FragTypingCompleteNew();

                                    args.putString("accuracy", strAccuracyPopupMsgPoints);
                                    args.putString("message", sUserMessage);
                                    args.putString("title", getBarTitle().toString());
                                    args.putString("verseGuid", sVerseGuid);
                                    args.putString("highlightButton", sHighlightButton);
                                    args.putBoolean("reviewBucketAdvance", bReviewBucketAdvance);
                                    args.putInt("pointsGiven", iPointsGiven);
                                    args.putInt("iSelectedTypingMode", iSelectedTypingMode);
                                    args.putInt("iFlashTypingMode", iFlashTypingMode);
                                    args.putBoolean("bFlashNextButton", bFlashNextButton);
                                    args.putBoolean("bContinueAdvancesVerse", bContinueAdvancesVerse);

                                    boolean isNextButtonExit = false;
                                    // Next exits only after the last verse of the collection in
                                    // Master mode.
                                    if (getVerseIndex() == rsCollectionVerses.recordCount - 1 && sMode.equalsIgnoreCase("Master")) {
                                        isNextButtonExit = true;
                                    }

                                    args.putBoolean("bNextButtonExits", isNextButtonExit);

                                    ftcn.setArguments(args);

                                    bShowingModalFragment = true;
                                    getActivity().invalidateOptionsMenu();
                                    Utilities.transact(ftcn, false);
                                    // Points are reset once handed to the completion screen, so
                                    // they are not shown twice.
                                    iPointsGiven = 0;
                                }
                            }
                        }, 500);

                        Utilities.HideKeyboard(context);
                        bResumeListening = false;
                    }
                } else {
                    bResumeListening = true;
                }

                // Keeps the last revealed character in view.
                scrollTextIntoView(ssbCompletedText.length());

                // clear the view before you finish
                editable.clear();

                // input stays blocked while the completion screen is shown
                if (bResumeListening) {
                    bListenForTextChanges = true;
                }
            }
        });
        // The modal flag starts false each time the view is created.
        bShowingModalFragment = false; //reset flag
        view.findViewById(R.id.iv_bible_chapter).setOnClickListener(this);
        view.findViewById(R.id.iv_tag).setOnClickListener(this);
        view.findViewById(R.id.iv_note).setOnClickListener(this);
        mStepView = (StepView) view.findViewById(R.id.stepView);
        // Phones in landscape show the step view without labels, while tablets keep them.
        if (!Utilities.isTablet(context) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mStepView.noLabels();
        }
        mStepView.setStepClickListener(this);
        // The locals named mHandler inside the text watcher shadow this field.
        mHandler = new Handler();
        ((ActivityMain) context).showToolbar();
        return view;
    }
}
