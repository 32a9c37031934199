package com.welvanex.fenvomex;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import com.welvanex.DbHandlerTask;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVerseStat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * Shows one verse of a collection, checks each typed key or word against it, scores the attempt
 * for the current mode, and drives audio recording and playback.
 */
public class FragMemorizeOld extends STFragment implements DbHandlerTask.CallBacks<Void> {

	//Views
	private RelativeLayout llMemorize;
	private LinearLayout llPlayEachEntry;
	private LinearLayout llPlayOnlyTheNext;
	private LinearLayout llReferenceDrill;
	private LinearLayout llShuffle;
	private ImageView imgAudioRecorder;
	private LinearLayout llControls;
	private ToggleButton tbPlayCollection;		//Play Collection (else play row)
	private ToggleButton tbReferenceDrill;		//Reference drilling
	private ProgressBar pbPlayNext;				//Play next
	private TextView tvPlayNext;
	private ToggleButton tbPlayReference;		//Play scripture reference
	private SeekBar sbVolume;					//Volume slider
	private Button btnMusic;					//Load background music
	private Button btnStop;						//Stop playback
	private Button btnRecord;					//Start/stop recording
	private Button btnPlay;						//Start playback
	private Button btnPauseResume;				//Pause playback or resume
	private TextView tvPlayEachEntry;			//Play each entry n # times
	private ToggleButton tbShuffle;
	private ScrollView svVerseText;			//The container for the verse text
	private TextView tvOriginal;			//The original verse text
	private EditText txtInput;				//The verse text user input
	private TextView tvStats;				//Verse text stats
	public FragmentActivity context;		//The context (activity) the fragment belongs to
	private BitmapDrawable img;				//The illustration
	private ImageView ivIllustration;		//The illustration image view

	//Audio state
	private boolean bChangingMultiToggle = false;	//Set while the reference toggle is changed in code
	private boolean bRecording = false;
	private boolean bRecordingReference = false;
	public boolean bPlaying = false;
	private boolean bIgnoreReload = false;		//Set while this fragment broadcasts its own verse edit
	private int iPlayEachEntry = 1;				//How many times each entry is played
	private int iPlayNext = 0;					//How many of the following verses are played
	private int iStartIndex = 0;				//Verse index the "play next" count starts from
	private int iVolume = 80;
	public boolean bRandomize = false;			//Shuffle the playback order

	//Database data, and objects
	public Recordset rsCollectionVerses;	//Contains data for the verse collection
	public String sMode;					//"Memorize", "Type", "Master" or "ProblemAreas"
	public int _verseIndex;					//The position of the current verse in rsCollectionVerses
	public String sVerseGuid;				//Guid of the current verse
	public String sVerseReference;			//Scripture reference for the verse currently in the text box
	private String sFullVerseText;			//Contains the full verse text
	public boolean bShowingModalFragment = false;	//Set while the typing complete fragment is shown
	private boolean bVerseLoaded = false;

	private ArrayList<String> asVerseWords;  //Contains the individual words of the verse
	private ArrayList<String> asVerseReferenceWords; //Contains the individual words of the scripture reference
	private ArrayList<Integer> aiDashIndices;	//Word indices that are preceded by a dash

	//User input checking
	private int iSentenceCount;				//Number of blank words skipped
	private int iCharacterPosition;         //Logs the position of the last highlighted character in our full verse text
	private boolean bListenForTextChanges = true; //Set to false while a keystroke is being processed
	private SpannableStringBuilder ssbCompletedText = null; //Helps us keep track of the entered text for input checking
	private SpannableStringBuilder ssbOriginalText;        //Used to avoid resetting the highlight. We just append this and change the highlighting as needed.
	private int iKeyStrokesCorrect;         //The number of correct keystrokes
	private int iTotalKeyStrokesCorrect;    //The total number of correct keystrokes over combined verses
	private boolean bFirstLetterOnly;       //Whether or not first-letter-only mode is enabled
	private boolean bReloadKeyboard;        //Set when the keyboard type has been changed
	private StringBuilder sbTypedReference; //Contains the user typed scripture reference
	private String sCurrentWord;            //The word currently being checked
	private int iWordIndex;                 //Tracks the words instead of the characters; needed for first letter mode
	private StringBuilder sbErrorIndices;   //Keep a comma-delimited list of characters that the user got incorrect so we can find problem areas
	private int iCurrentChar;				//Position of the next character to type in sFullVerseText
	private int iBlanksCount;				//The number of characters or words to type
	private int iTotalBlanksCount;          //Used for first-letter-mode over combined verses
	private int iSkippedChars;              //Describes the number of characters the user didn't have to type because of autofill (ensuring accuracy isn't messed up)
	private int iTotalSkippedChars;         //Sum of iSkippedChars over combined verses
	int iPointsGiven = 0;                   //Keeps track of points given for current verse
	private int iPointsGivenCombined;       //Only needed for combined mode
	private boolean bCombineVerses;         //Are we combining verses?
	private boolean bAutoChangeToNumericKeyboard = true; //Make the app automatically change the keyboard
	private String sVerseStart;				//This is the verse number we insert in between verses in verse combining mode
	private boolean bShowMemorizeAndMasterItButtons; //Turn the Memorize and Master It buttons on and off
	private int iSuccessfullyReviewed;			//Tracks how many verses the user has reviewed in a row
	private String sUserMessage;				//A human-friendly message shown when a verse is done
	public int iCurrentBucket;					//Used to tell the user which review bucket the verse is in
	private boolean bReviewBucketAdvance = false;	//Determines whether or not we show the "you were advanced to" message
	private int iStartingVerseIndex;			//The starting verse index in combined mode
	private HashMap<Character, String> hmKeyMappings; //Mappings between typed key and what (case-insensitive) characters it matches in the verse
	private boolean bVibrateOnError;
	private boolean bBeepOnError;
	private ToneGenerator tg = null;			//Plays the error beep

	/**
	 * Create the memorize view
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.frag_memorize, container, false);
		llMemorize = (RelativeLayout) v.findViewById(R.id.llMemorize);
		llPlayEachEntry = (LinearLayout) v.findViewById(R.id.llPlayEachEntry);
		llPlayOnlyTheNext = (LinearLayout) v.findViewById(R.id.llPlayOnlyTheNext);
		llReferenceDrill = (LinearLayout) v.findViewById(R.id.llReferenceDrill);
		llShuffle = (LinearLayout) v.findViewById(R.id.llShuffle);
		ivIllustration = (ImageView) v.findViewById(R.id.ivIllustration);
		imgAudioRecorder = (ImageView) v.findViewById(R.id.imgAudioRecorder);
		llControls = (LinearLayout) v.findViewById(R.id.llControls);
		llControls.setVisibility(View.GONE);

		//"Play Collection"
		tbPlayCollection = (ToggleButton) v.findViewById(R.id.tbPlayCollection);
		tbPlayCollection.setChecked(Utilities.GetPreferenceBoolean("Audio_PlayEntireCollection", false, context));
		tbPlayCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {

				Utilities.SavePreferenceBoolean("Audio_PlayEntireCollection", isChecked, context);
				SendAudioControlValues();
			}
		});

		//"Reference Drill" checkbox
		tbReferenceDrill = (ToggleButton) v.findViewById(R.id.tbReferenceDrill);
		tbReferenceDrill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {

				SendAudioControlValues();
			}
		});

		//Create the progress bar highlighting how many verses will be played further down the collection
		pbPlayNext = (ProgressBar) v.findViewById(R.id.pbPlayNext);

		tvPlayNext = (TextView) v.findViewById(R.id.tvPlayNext);

		//Play Reference - cycles through FIRST, LAST and off
		tbPlayReference = (ToggleButton) v.findViewById(R.id.tbPlayReference);
		tbPlayReference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				//Ignore events triggered by the change below
				if (bChangingMultiToggle) {
					return;
				}

				//Going off from FIRST moves to LAST instead
				if (!isChecked && tbPlayReference.getTextOn().equals("FIRST")) {
					tbPlayReference.setTextOn("LAST");
					//Prevent any events from firing when we change the toggle state
					bChangingMultiToggle = true;
					tbPlayReference.setChecked(true);
					bChangingMultiToggle = false;
				} else {
					tbPlayReference.setTextOn("FIRST");
				}

				//Fire everything after 250ms
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						SendAudioControlValues();
					}
				}, 250);
			}
		});

		//Volume slider
		sbVolume = (SeekBar) v.findViewById(R.id.sbVolume);
		sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

		//Pick or stop the background music
		btnMusic = (Button) v.findViewById(R.id.btnMusic);
		btnMusic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// On Android 6.0 and later a missing grant ends the click after the request; the
				// picker opens only on a later tap.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					//Get permission if we don't have it
					if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

						//Get the permission...
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
						return;
					}
				}

				//Check whether or not we have a music track set
				if (!Utilities.GetPreferenceString("BGMusic", context.getApplicationContext()).equals("")) {

					new AlertStacked(context)
							.setTitle(getResources().getString(R.string.memorize_music_title))
							.setMessage(getResources().getString(R.string.memorize_music_msg))
							.setPositiveButton(getResources().getString(R.string.memorize_music_btn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									//Pause playback
									context.sendBroadcast(new Intent("msg_Pause"));

									//Take them to the gallery...
									Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
									Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.memorize_music_gallery));
									startActivityForResult(chooser, 1);
								}
							})
							.setNeutralButton(getResources().getString(R.string.memorize_music_stop), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									//Remove the background music reference...
									Utilities.SavePreferenceString("BGMusic", "", context);
									context.sendBroadcast(new Intent("msg_SetBGMusic").putExtra("sPathAndFileName", ""));
								}
							})
							.setNegativeButton(getResources().getString(R.string.cancel), null)
							.show();
				} else {

					//Pause playback
					context.sendBroadcast(new Intent("msg_Pause"));

					//Take them to the gallery...
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.memorize_music_gallery));
					startActivityForResult(chooser, 1);
				}
			}
		});

		//Stop playback button
		btnStop = (Button) v.findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				StopPlayback();
			}
		});

		//Start recording button
		btnRecord = (Button) v.findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Recording and playback both require a license. Unlicensed users are offered the
				// upgrade page instead.
				if (!Utilities.isLicensed(context)) {

					new AlertStacked(context)
							.setTitle(getResources().getString(R.string.memorize_upgrade))
							.setMessage(getResources().getString(R.string.memorize_upgrade_msg_audio))
							.setPositiveButton(getResources().getString(R.string.memorize_upgrade_btn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									//Go to upgrade page
									bVerseLoaded = false;
									Utilities.HideKeyboard(context);
									Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
								}
							})
							.setNeutralButton(getResources().getString(R.string.memorize_upgrade_no), null)
							.setCancelable(true)
							.show();

					return;
				}

				//Check whether we're currently recording (to stop)...
				if (bRecording) {

					//When you stop recording a reference, badge the user!
					if (bRecordingReference) {
						RewardsSystemMethods.giveBadge(getResources().getString(R.string.memorize_recording_artist), context);
					}

					//Done recording, for now, either way...
					StopRecording(false);

				} else {    //Start recording

					//Change the text to tell the user what will happen...
					btnRecord.setText(getResources().getString(R.string.memorize_recording_stop));

					//If the user has already made an audio recording...
					if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {

						final View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_overwrite_recording, null);

						//Allow them to overwrite just this portion...
						final Dialog dlgOverwrite = new AlertDialog.Builder(context)
								.setTitle(getResources().getString(R.string.memorize_recording_overwrite))
								.setView(dialogView)
								.create();

						//Just the verse
						((Button) dialogView.findViewById(R.id.btnYes)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								dlgOverwrite.dismiss();
								beginRecording(false, 1);
							}
						});

						//Rerecord just the reference
						((Button) dialogView.findViewById(R.id.btnRerecord)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								dlgOverwrite.dismiss();
								beginRecording(true, 1);
							}
						});

						//Delete the recording
						((Button) dialogView.findViewById(R.id.btnDelete)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								dlgOverwrite.dismiss();
								new AlertStacked(context)
										.setTitle(getResources().getString(R.string.memorize_recording_delete))
										.setMessage(getResources().getString(R.string.memorize_recording_delete_msg))
										.setPositiveButton(getResources().getString(R.string.memorize_recording_delete_yes), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

												//Set the button back to normal...
												btnRecord.setText(getResources().getString(R.string.memorize_recording_delete_rec));

												//Delete the file...
												File fDestination = new File(getFileName(false));
												if (fDestination.exists()) {
													fDestination.delete();
												}

												//Delete the reference file...
												fDestination = new File(getFileName(true));
												if (fDestination.exists()) {
													fDestination.delete();
												}

												//Mark the verse as having no recording
												rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "VerseAudioRecorded", "0");

												//Mark the scripture reference as having no recording
												rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "ReferenceAudioRecorded", "0");

												//Commit to DB...
												MemoryVerse mvOriginal = new MemoryVerse(context, rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid"));

												//Update the fields...
												mvOriginal.ReferenceAudioRecorded = "0";
												mvOriginal.VerseAudioRecorded = "0";

												//Save...
												mvOriginal.save();

												//Keep this fragment from reloading itself in response to its own edit
												bIgnoreReload = true;
												// sendBroadcastSync runs the receivers before it
												// returns, so they see bIgnoreReload still true.
												// With an asynchronous send the flag would already
												// be false when they ran.
												LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("msg_VerseEdited"));
												bIgnoreReload = false;
											}
										}).
										setNegativeButton(getResources().getString(R.string.memorize_recording_delete_no), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

												//Set the button back to normal...
												btnRecord.setText(getResources().getString(R.string.memorize_recording_delete_rec));
											}
										}).
										show();

							}
						});

						//User wants to Cancel - the button should be back to normal (no recording in progress)
						((Button) dialogView.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								//Set the button back to record again...
								btnRecord.setText(getResources().getString(R.string.memorize_recording_delete_rec));

								dlgOverwrite.dismiss();
							}
						});

						dlgOverwrite.show();

					} else {
						//Just make a new recording
						beginRecording(false, 1);
					}
				}
			}
		});

		//Playback button
		btnPlay = (Button) v.findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!Utilities.isLicensed(context)) {

					new AlertStacked(context)
							.setTitle(getResources().getString(R.string.memorize_upgrade))
							.setMessage(getResources().getString(R.string.memorize_upgrade_msg_audio))
							.setPositiveButton(getResources().getString(R.string.memorize_upgrade_btn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									//Go to upgrade page
									bVerseLoaded = false;
									Utilities.HideKeyboard(context);
									Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
								}
							})
							.setNeutralButton(getResources().getString(R.string.memorize_upgrade_no), null)
							.setCancelable(true)
							.show();

					return;
				}

				// Without the grant only the request is made; playAudio is not called on this tap.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					//Get permission if we don't have it
					if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

						//Get the permission...
						requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 11);
					} else {
						playAudio();
					}
				} else {
					playAudio();
				}
			}
		});

		//Pause/Resume playback button
		btnPauseResume.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Pause or resume is decided by the button's current label; "| |" is shown while
				// playing.
				if (btnPauseResume.getText().toString().equals(getResources().getString(R.string.memorize_play))) {
					context.sendBroadcast(new Intent("msg_Resume"));
					btnPauseResume.setText("| |");
				} else {
					context.sendBroadcast(new Intent("msg_Pause"));
					btnPauseResume.setText(getResources().getString(R.string.memorize_play));
				}
			}
		});

		//Play each entry
		tvPlayEachEntry = (TextView) v.findViewById(R.id.tvPlayEachEntry);
		((Button) v.findViewById(R.id.btnPlayEachEntryPlus)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				iPlayEachEntry++;
				// Plays per entry are kept between 1 and 25.
				if (iPlayEachEntry > 25) {
					iPlayEachEntry = 25;
				}
				SendAudioControlValues();
			}
		});
		((Button) v.findViewById(R.id.btnPlayEachEntryMinus)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				iPlayEachEntry--;
				if (iPlayEachEntry < 1) {
					iPlayEachEntry = 1;
				}
				SendAudioControlValues();
			}
		});

		//Play collection +/-
		((Button) v.findViewById(R.id.btnPlayNextPlus)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//The count starts from the current verse
				if (iPlayNext == 0) {
					iStartIndex = _verseIndex;
				}

				// Stops before passing the final record. With 10 verses and a start index of 6,
				// the count tops out at 3.
				if ((iPlayNext + iStartIndex) < (rsCollectionVerses.recordCount - 1)) {
					iPlayNext++;
				}

				pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
				// A zero count is drawn as a full bar.
				pbPlayNext.setProgress((iPlayNext > 0) ? iPlayNext : pbPlayNext.getMax());
				SendAudioControlValues();
			}
		});
		((Button) v.findViewById(R.id.btnPlayNextMinus)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (iPlayNext > 0) {
					iPlayNext--;
				}

				pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
				pbPlayNext.setProgress((iPlayNext > 0) ? iPlayNext : pbPlayNext.getMax());
				SendAudioControlValues();
			}
		});

		//Randomize?
		tbShuffle = (ToggleButton) v.findViewById(R.id.tbShuffle);
		tbShuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				bRandomize = isChecked;

				// New random indices are built only when shuffle is turned on.
				if (isChecked) loadRandomVerseIndices();

				SendAudioControlValues();
			}
		});

		LinearLayout llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
		svVerseText = (ScrollView) v.findViewById(R.id.svVerseText);
		tvOriginal = (TextView) v.findViewById(R.id.tvOriginal);
		txtInput = (EditText) v.findViewById(R.id.txtInput);
		tvStats = (TextView) v.findViewById(R.id.tvStats);

		tvOriginal.setTextColor(Color.parseColor("#999999"));

		//Set font size
		int nFontSize = Utilities.GetPreferenceInt("FontSize", 2, context);

		if (nFontSize == 0) {
			tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimensionPixelSize(R.dimen.Font_XSmall2));
		} else if (nFontSize == 1) {
			tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimensionPixelSize(R.dimen.Font_XSmall));
		} else if (nFontSize == 2) {
			tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimensionPixelSize(R.dimen.Font_Medium));
		} else if (nFontSize == 3) {
			tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimensionPixelSize(R.dimen.Font_XLarge));
		} else if (nFontSize == 4) {
			tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimensionPixelSize(R.dimen.Font_XLarge2));
		}

		llContainer.requestDisallowInterceptTouchEvent(true);

		//Swipe touch handler
		svVerseText.setOnTouchListener(new OnSwipeTouchListener(context) {

			/**
			 * Show the keyboard on touch unless audio is playing
			 */
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// super.onTouch still runs, so swipes are detected whether or not the keyboard
				// opens.
				if (!bPlaying)
					Utilities.ShowKeyboard(context, txtInput);

				return super.onTouch(v, event);
			}

			/**
			 * OnSwipeRight - shows the previous verse in the collection.
			 */
			public void onSwipeRight() {

				//While in combined verse mode, do the default behavior
				if (bCombineVerses) {

					Log.e("Swipe Previous", "Swipe Previous");

					//Load previous verse...
					cmdPrevious();
				} else {

					//Slide the text out to the right
					TranslateAnimation anim = new TranslateAnimation(0, svVerseText.getWidth(), 0, 0);
					anim.setDuration(100);
					anim.setAnimationListener(new Animation.AnimationListener() {

						/**
						 * Loads the previous verse once the text has slid out and slides it back in
						 */
						public void onAnimationEnd(Animation animation) {

							//Get rid of the animation...
							svVerseText.clearAnimation();

							cmdPrevious();

							//Keep playback in step with the shown verse
							if (bPlaying) {

								if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
									context.sendBroadcast(new Intent("msg_ChangeVerseIndex").putExtra("_verseIndex", _verseIndex));
								} else {
									StopPlayback();
								}
							}

							//Move the new view in...
							TranslateAnimation anim = new TranslateAnimation((-1 * svVerseText.getWidth()), 0, 0, 0);
							anim.setDuration(100);
							anim.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation animation) {
									svVerseText.clearAnimation();
								}

								public void onAnimationRepeat(Animation animation) {
								}

								public void onAnimationStart(Animation animation) {
								}
							});

							//Begin the animation
							svVerseText.startAnimation(anim);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});

					//Begin the animation
					svVerseText.startAnimation(anim);
				}
			}

			/**
			 * OnSwipeLeft - shows the next verse in the collection.
			 */
			public void onSwipeLeft() {

				//While in combined verse mode, do the default behavior
				if (bCombineVerses) {

					Log.e("Swipe Previous", "Swipe Previous");

					//Load the previous verse...
					cmdPrevious();
				} else {

					//Slide the text out to the left
					TranslateAnimation anim = new TranslateAnimation(0, (-1 * svVerseText.getWidth()), 0, 0);
					anim.setDuration(100);
					anim.setAnimationListener(new Animation.AnimationListener() {

						/**
						 * Loads the next verse once the text has slid out and slides it back in
						 */
						public void onAnimationEnd(Animation animation) {

							//Get rid of the animation...
							svVerseText.clearAnimation();

							//Load the next verse...
							cmdNext(false);

							//Keep playback in step with the shown verse
							if (bPlaying) {

								if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
									context.sendBroadcast(new Intent("msg_ChangeVerseIndex").putExtra("_verseIndex", _verseIndex));
								} else {
									StopPlayback();
								}
							}

							//Move the new view in...
							TranslateAnimation anim = new TranslateAnimation(svVerseText.getWidth(), 0, 0, 0);
							anim.setDuration(100);
							anim.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation animation) {
									svVerseText.clearAnimation();
								}

								public void onAnimationRepeat(Animation animation) {
								}

								public void onAnimationStart(Animation animation) {
								}
							});

							//Begin the animation
							svVerseText.startAnimation(anim);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});

					//Begin the animation
					svVerseText.startAnimation(anim);
				}
			}
		});

		//##------------------------------------####
		//## Start of input event monitoring....    ##
		//##------------------------------------####

		txtInput.addTextChangedListener(new TextWatcher() {

			private long lTimeStamp = 0; //Time of the last accepted keystroke

			public void afterTextChanged(Editable input) {

				//Ignore input while a keystroke is being processed
				if (!bListenForTextChanges) {
					// Anything typed while a keystroke or a finished verse is being handled is
					// thrown away. The nested call caused by this clear() also lands here.
					input.clear();
					return;
				}

				//Analyze each key stroke to see if it matches what we're expecting, if so show the modification...
				String sReceivedKey = input.toString();

				// Only the last character is checked, even when the box holds several (e.g. a key
				// left over from the 50 ms guard below).
				if (sReceivedKey.length() > 1) {

					//Get the last character only
					sReceivedKey = sReceivedKey.substring(sReceivedKey.length() - 1, sReceivedKey.length());
				}

				// Catches the empty text seen when clear() re-enters this watcher while listening
				// is on.
				if (sReceivedKey == null || sReceivedKey.equals(null) || sReceivedKey.toString().equals("") || sReceivedKey.length() <= 0) {
					input.clear();
					return;
				}

				//Ignore SPACEBAR hits in first letter only mode
				if ((bFirstLetterOnly) && sReceivedKey.toString().equals(" ")) {
					input.clear();
					return;
				}

				//NOTE: Avoid receiving input faster than 50 ms
				long lCurrentTime = new DateTime().getMillis();
				// A key within 50 ms of the last accepted one returns without clearing, so its
				// text stays in the box and the next key uses only its own last character. For
				// example, with lTimeStamp 1000 a key at 1030 is ignored and a key at 1050 is
				// accepted.
				if (lCurrentTime < (lTimeStamp + 50)) {
					return;
				} else {
					lTimeStamp = lCurrentTime;
				}

				//Set this to false so we don't receive new events until we are done
				bListenForTextChanges = false;

				//Convert to lowercase
				String sReceivedChar = sReceivedKey.toString().toLowerCase();

				//Let the title fade out as they work on the verse...
				int nAlpha;
				if (bFirstLetterOnly) {
					// The title fades as the user types. With 27 words, index 9 gives 10/20 * 255
					// = 127, so the title alpha is 128.
					nAlpha = (int) (((iWordIndex + 1.0f) / (asVerseWords.size() - 7.0f)) * 255.0f);
				} else {
					// With a 149-character verse and iCurrentChar 49: 50/100 * 255 = 127.
					nAlpha = (int) (((iCurrentChar + 1.0f) / (sFullVerseText.length() - 49.0f)) * 255.0f);
				}

				//Prevent oversteps... (and keep in mind we take it from 255!)
				if (nAlpha >= 255) {
					nAlpha = 255;
				}

				// The title alpha is 255 - nAlpha: fully shown at the start, fading toward 0.
				setTitle(getActivity(), sVerseReference, 255 - nAlpha);

				//Number of characters before the verse number in combined mode (none on the first verse)
				int iNumerics = 1;
				if ((bCombineVerses) && (_verseIndex == iStartingVerseIndex)) {
					iNumerics = 0;
				}

				//At the start of the verse in Memorize or Master mode, change the alpha of the image
				if (((bFirstLetterOnly) && (iWordIndex == 0)) || ((!bFirstLetterOnly) && (iCurrentChar == 0))) {
					if ((sMode.equals("Memorize")) || (sMode.equals("Master"))) {
						setIllustrationAlpha(15, img);
					}
				}

				//Check a whole letter - NORMAL MODE -
				if (!bFirstLetterOnly) {

					//Characters filled in automatically before the typed one
					String sCurrentChar = "";
					boolean bInsertedVerseStart = false;
					String sCorrectKey;
					char cReceivedKey, cCorrectKey;

					//The verse characters the typed key stands for
					if (isAscii(sReceivedChar.charAt(0))) {
						// An ASCII key maps to the string of verse characters it may stand for; an
						// unmapped key gives null and is always wrong. A non-ASCII key matches
						// only itself.
						sCorrectKey = hmKeyMappings.get(sReceivedChar.charAt(0));
					} else {
						sCorrectKey = String.valueOf(sReceivedChar.charAt(0));
					}

					cReceivedKey = sReceivedChar.charAt(0);

					//The expected character from the verse, lowercased
					cCorrectKey = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));

					//We need to skip ahead if it's the beginning of a verse...
					if (bCombineVerses) {

						//On a following verse the first character is filled in
						if ((_verseIndex > iStartingVerseIndex) && (iCurrentChar == 0)) {

							iSkippedChars++;
							iCurrentChar++;
							sCurrentChar += cCorrectKey;

							//Grab the NEXT char from the verse...
							cCorrectKey = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
						}

						//Now we need to check for verse numbers at the beginning...
						if (iCurrentChar == iNumerics + 0) {

							//Unless the user typed a digit, fill in the verse number
							Pattern rgxIsInteger = Pattern.compile("[0-9]");
							if (!rgxIsInteger.matcher(Character.toString(cReceivedKey)).matches()) {

								int nAutoFilledChars = sVerseStart.length();

								//Add them to the skip total for stats processing later
								iSkippedChars += nAutoFilledChars;

								//Update the position we're at in the full verse because we just skipped ahead...
								iCurrentChar += nAutoFilledChars;
								sCurrentChar += sVerseStart;

								//Grab the NEXT char from the verse...
								cCorrectKey = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
								bInsertedVerseStart = true;
							}
						}
					}

					//Autocomplete characters that aren't letters or digits, unless the user typed that very character
					Pattern rgxIsValidKey = Pattern.compile("[^a-zA-Z0-9]");

					boolean bWasAutoCompletedChar = false;
					boolean bReachedVerseEnd = false;
					while (rgxIsValidKey.matcher(Character.toString(cCorrectKey)).matches()) {

						if (cCorrectKey == cReceivedKey) {
							bWasAutoCompletedChar = true;
							break;
						}

						//Skip this character
						iSkippedChars++;
						iCurrentChar++;
						sCurrentChar += cCorrectKey;

						//Make sure we don't go too far...
						if (iCurrentChar < sFullVerseText.length()) {
							cCorrectKey = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
						} else {
							bReachedVerseEnd = true;
							break;
						}
					}

					boolean bWrongKey = false;
					// If only filler was left, the verse ends with this key, which counts neither
					// right nor wrong.
					if (!bReachedVerseEnd) {

						//Either they typed the correct char, or an incorrect one
						iCurrentChar++;

						//Phone keypad for digits, text keyboard otherwise
						if ((bAutoChangeToNumericKeyboard) && (iCurrentChar < sFullVerseText.length()) && (Character.toString(sFullVerseText.charAt(iCurrentChar)).matches("\\d+"))) {
							txtInput.setInputType(3);
						} else {
							txtInput.setInputType(524417);
						}

						// A punctuation mark the user typed exactly is right. Otherwise the
						// expected character must appear in the key's mapping.
						if (!bWasAutoCompletedChar && ((sCorrectKey == null) || (sCorrectKey.indexOf(cCorrectKey) < 0))) {
							//Wrong key
							int nFinalChar = (iCurrentChar - 1);

							//If we're combining, leave out the inserted verse number
							if (bCombineVerses) {
								nFinalChar -= sVerseStart.length();
								nFinalChar -= (getVerseIndex() == iStartingVerseIndex) ? 0 : 1;
							}

							//Track the errors
							sbErrorIndices.append(Integer.toString(nFinalChar));
							sbErrorIndices.append(',');

							//Check for and execute vibration
							if (bVibrateOnError) {
								// A missing or failing vibrator is ignored so a typing error never
								// breaks input handling.
								try {
									Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
									vibrator.vibrate(250);
								} catch (Exception e) {
								}
							}

							//Check for and execute beep
							if (bBeepOnError) {
								try {
									if (tg != null) {
										tg.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
								} catch (Exception e) {
								}
							}
							bWrongKey = true;
						} else {
							//Got it right!
							iKeyStrokesCorrect++;
						}
					}

					int nVerseStartLength = sVerseStart.length();

					//Add all the filled in characters + the one the user typed
					SpannableStringBuilder ssbBuffer;
					SpannableStringBuilder ssbOriginalBuffer;

					// The buffer takes the verse's own character, not the typed one, so the shown
					// text keeps the verse's case and punctuation.
					ssbBuffer = new SpannableStringBuilder(sCurrentChar + (bReachedVerseEnd ? "" : sFullVerseText.charAt(iCurrentChar - 1)));
					ssbOriginalBuffer = new SpannableStringBuilder(sCurrentChar + (bReachedVerseEnd ? "" : sFullVerseText.charAt(iCurrentChar - 1)));

					//Shrink the verse numbers...
					if (bCombineVerses) {
						// Verse numbers are drawn at 0.45 size. When the number was inserted, the
						// span covers exactly sVerseStart. When the user types the digits, each
						// typed digit is shrunk while iCurrentChar is still inside the number.
						if (bInsertedVerseStart) {
							ssbBuffer.setSpan(new RelativeSizeSpan(0.45f), iNumerics, iNumerics + nVerseStartLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							ssbOriginalBuffer.setSpan(new RelativeSizeSpan(0.45f), iNumerics, iNumerics + nVerseStartLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (iCurrentChar <= (nVerseStartLength + iNumerics)) {
							ssbBuffer.setSpan(new RelativeSizeSpan(0.45f), sCurrentChar.length(), ssbBuffer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							ssbOriginalBuffer.setSpan(new RelativeSizeSpan(0.45f), sCurrentChar.length(), ssbBuffer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}

					//Append this new stack to the current completed text, but keep track of the size before we do
					int nSBLength = ssbCompletedText.length();
					ssbCompletedText.append(ssbBuffer);

					//Also apply all these spans to the original text
					int nFinalLength = ssbCompletedText.length();
					splitSpansFromRange(nSBLength, nFinalLength, ssbOriginalText);

					//Red for a wrong key, black otherwise
					if (bWrongKey) {
						ssbOriginalText.setSpan(new ForegroundColorSpan(0xFFFF0000), nSBLength, nFinalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						ssbOriginalText.setSpan(new ForegroundColorSpan(0xFF000000), nSBLength, nFinalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					// The view is updated after this callback returns, not during the text change.
					new Handler().postDelayed(new Runnable() {
						public void run() {

							tvOriginal.setText(ssbOriginalText);
						}
					}, 1L);
				} else //Check a word!
				{

					//Skip blank words in the verse
					int iLetterSkips = 0;
					while (iWordIndex < asVerseWords.size()) {

						if ((asVerseWords.get(iWordIndex)).length() == 0) {

							ssbCompletedText.append(" ");

							//And let the user skip ahead...
							iWordIndex++;
							iSentenceCount++;
							iLetterSkips = 1;
						} else {
							break;
						}
					}

					//The verse characters the typed key stands for
					String sCorrectKey;
					if (isAscii(sReceivedChar.charAt(0))) {
						sCorrectKey = hmKeyMappings.get(sReceivedChar.charAt(0));
					} else {
						sCorrectKey = String.valueOf(sReceivedChar.charAt(0));
					}

					//Get the current word we're working with....
					sCurrentWord = asVerseWords.get(iWordIndex);
					int nCurrentWordLength = sCurrentWord.length();

					//The first character of the word, lowercased
					char cCorrectChar = sCurrentWord.toLowerCase().charAt(0);

					//We need to check for verse numbers at the beginning...
					if ((bCombineVerses) && (iWordIndex == iNumerics)) {

						//Unless the user typed a digit, fill in the verse number
						Pattern rgxIsInteger = Pattern.compile("[0-9]");
						if (!rgxIsInteger.matcher(Character.toString(sReceivedChar.charAt(0))).matches()) {

							int nAutoFilledChars = sVerseStart.length();

							//Add them to the skip total for stats processing later
							iSkippedChars += nAutoFilledChars;

							//Update the position we're at in the full verse because we just skipped ahead...
							iWordIndex += nAutoFilledChars;
							iCharacterPosition += nAutoFilledChars;
							ssbCompletedText.append(sVerseStart);

							//Reset all that we've already checked...
							sCurrentWord = asVerseWords.get(iWordIndex);
							nCurrentWordLength = sCurrentWord.length();
							cCorrectChar = sCurrentWord.toLowerCase().charAt(0);
						}
					}

					int i = 1;

					//Skip any punctuation at the beginning of the word...
					while ((i < sCurrentWord.length()) && ((cCorrectChar == '\'') || (cCorrectChar == '"') ||
							(cCorrectChar == '(') || (cCorrectChar == '-') || (cCorrectChar == '*') || (cCorrectChar == '[') || (cCorrectChar == '{') ||
							(cCorrectChar == '<')))
					{
						cCorrectChar = sCurrentWord.toLowerCase().charAt(i);
						i++;
					}

					//Check against user's
					int nWrongWordGuesses = 0;
					if ((sCorrectKey != null) && (sCorrectKey.indexOf(cCorrectChar) >= 0)) { //They got it right!

						iKeyStrokesCorrect++;
					} else { //They got it wrong

						int nFinalWordCount = iWordIndex;

						//If we're combining, leave out the inserted verse number
						if (bCombineVerses) {
							nFinalWordCount -= sVerseStart.length();
							nFinalWordCount -= (getVerseIndex() == iStartingVerseIndex) ? 0 : 1;
						}

						sbErrorIndices.append(Integer.toString(nFinalWordCount));
						sbErrorIndices.append(',');

						//Check for and execute vibration
						if (bVibrateOnError) {
							try {
								Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
								vibrator.vibrate(250);
							} catch (Exception e) {
							}
						}

						//Check for and execute beep
						if (bBeepOnError) {
							try {
								if (tg != null) {
									tg.startTone(ToneGenerator.TONE_PROP_BEEP);
								}
							} catch (Exception e) {
							}
						}

						nWrongWordGuesses++;
					}

					//Separator before the word
					String sWhitespace = "";

					//No separator before the first word or inside the inserted verse number
					if ((iWordIndex != 0) && (!bCombineVerses || (iWordIndex > (sVerseStart.length() + iNumerics)))) {
						sWhitespace += ' ';
					}

					iWordIndex++;
					String sNextWord = "";
					if (iWordIndex < asVerseWords.size()) //Make sure we don't get an index out of bounds exception
					{
						sNextWord = asVerseWords.get(iWordIndex);
					}
					// Reference words are the last entries of asVerseWords. At the first one, the
					// keyboard may switch to digits ahead of it.
					if (iWordIndex == asVerseWords.size() - asVerseReferenceWords.size()) { //The reference comes next

						if ((bAutoChangeToNumericKeyboard) && (sNextWord.matches("\\d+.*"))) {
							txtInput.setInputType(3);
							bReloadKeyboard = true;
						}
					} else if (iWordIndex < asVerseWords.size() - asVerseReferenceWords.size()) {
						//Words joined by a dash
						if (aiDashIndices.contains(iWordIndex)) {
							sWhitespace = "-";
						}
					} else {

						//In the reference, take the separator from the reference text
						if (sCurrentWord.matches("\\d+.*")) {

							int nLastReferenceIdx = sbTypedReference.length() - 1;
							if (nLastReferenceIdx >= 0) {
								sWhitespace = sVerseReference.substring(nLastReferenceIdx, nLastReferenceIdx + 1);

								// A digit there means the number continues, so no separator is
								// added.
								if (sWhitespace.matches("\\d+.*")) {
									sWhitespace = "";
								}
							} else {
								sWhitespace = " ";
							}
						}

						//Phone keypad for digits, text keyboard otherwise
						if ((bAutoChangeToNumericKeyboard) && (sNextWord.matches("\\d+.*"))) {
							txtInput.setInputType(3);
						} else {
							txtInput.setInputType(524417);
						}

						sbTypedReference.append(sWhitespace + sCurrentWord);
						bReloadKeyboard = true;
					}

					ssbCompletedText.append(sWhitespace + sCurrentWord);

					//The span of this word in the original text
					int nStartingPos = iCharacterPosition + iLetterSkips;
					int nEndingPos = iCharacterPosition + iLetterSkips + sWhitespace.length() + nCurrentWordLength;

					//Also apply spans to the original text...
					splitSpansFromRange(nStartingPos, nEndingPos, ssbOriginalText);

					//Red for a wrong word, black otherwise
					if (nWrongWordGuesses > 0) {
						ssbOriginalText.setSpan(new ForegroundColorSpan(0xFFFF0000), nStartingPos, nEndingPos, 0);
					} else {
						ssbOriginalText.setSpan(new ForegroundColorSpan(0xFF000000), nStartingPos, nEndingPos, 0);
					}

					new Handler().postDelayed(new Runnable() {
						public void run() {

							tvOriginal.setText(ssbOriginalText);
						}
					}, 1L);

					iCharacterPosition += (nCurrentWordLength + sWhitespace.length() + iLetterSkips);
				}

				//Verse is done. User wins!
				boolean bResumeListening = true;
				// Done when the word index passes the last word (first-letter mode) or every
				// character is consumed (normal mode).
				if (((bFirstLetterOnly) && (iWordIndex >= asVerseWords.size())) || ((!bFirstLetterOnly) && (iCurrentChar == sFullVerseText.length()))) { //Last word in the verse, or last character
					// Listening stays off after a finished verse while the result screen is shown.
					// Only the combined-mode branch that loads the next verse turns it back on.
					bResumeListening = false;
					String sHighlightButton = getResources().getString(R.string.memorize_highlight_next);

					float fAccuracy = 0.0f;

					bShowMemorizeAndMasterItButtons = false;

					//Don't include skipped characters in the accuracy
					if (bFirstLetterOnly) {
						// Skipped characters are taken off the denominator. First-letter example:
						// 40 blanks, 0 skipped, 36 correct -> 90%. Normal: 120 characters, 20
						// skipped, 95 correct -> 95%.
						fAccuracy = ((float) iKeyStrokesCorrect / (float) (iBlanksCount - iSkippedChars)) * 100.0f;
						iTotalBlanksCount += iBlanksCount;
					} else {
						fAccuracy = ((float) iKeyStrokesCorrect / (((float) sFullVerseText.length() - iSkippedChars))) * 100.0f;
					}

					iTotalKeyStrokesCorrect += iKeyStrokesCorrect;
					iTotalSkippedChars += iSkippedChars;

					int nAccuracy = (int) Math.floor(fAccuracy);
					// Target accuracy defaults to 90 when not set.
					int nTargetAccuracy = Utilities.GetPreferenceInt("TargetAccuracy", 90, getActivity());

					boolean bIsMemorized = (rsCollectionVerses.getRow(getVerseIndex()).getData("Memorized").equals("1"));

					if (sMode.equals("Type")) {

						//Store the stat for this attempt...
						MemoryVerseStat sAttempt = new MemoryVerseStat(context);
						sAttempt.MemoryVerseGuid = sVerseGuid;
						sAttempt.pctAccuracy = Integer.toString((int) fAccuracy);
						// TypingMode is "0" for Type, "1" for Memorize or ProblemAreas and "2" for
						// Master. Type attempts are always stored as successes.
						sAttempt.TypingMode = "0";
						sAttempt.Success = "1";
						sAttempt.WPM = ""; //Words per minute
						sAttempt.Reviewing = ((bIsMemorized) ? "1" : "0");
						sAttempt.ExtraReview = "0";

						//Record the stats
						sAttempt.save();

						//Handle messaging, etc
						if (fAccuracy >= nTargetAccuracy) {
							sUserMessage = getResources().getString(R.string.memorize_type_success);
							sHighlightButton = "cmdMemorizeIt";
						} else {
							sUserMessage = getResources().getString(R.string.memorize_type_failure) + (((bFirstLetterOnly) ? getResources().getString(R.string.memorize_first_letter) : ""));
							sHighlightButton = "cmdTypeIt";
						}
					} else if (sMode.equals("Memorize") || sMode.equals("ProblemAreas")) {

						SaveHeatMap();

						if (nAccuracy >= nTargetAccuracy) {

							if (!bIsMemorized) {
								sUserMessage = getResources().getString(R.string.memorize_memorize_success);
								sHighlightButton = "cmdMasterIt";
							} else {
								sUserMessage = getResources().getString(R.string.memorize_review_success);
								sHighlightButton = "cmdNext";

								// Each return code picks its own message. Any other value keeps
								// the review-success text set above.
								switch (incrementAndSyncCurrentVerse(false, (int) fAccuracy)) {
									case 0:
										sUserMessage = getResources().getString(R.string.memorize_review_additional);
										break;
									case 1:
										sUserMessage = getResources().getString(R.string.memorize_review_success);
										break;
									case 2:
										sUserMessage = getResources().getString(R.string.memorize_review_advanced).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									case 3:
										sUserMessage = getResources().getString(R.string.memorize_review_maxed).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									case 4:
										sUserMessage = getResources().getString(R.string.memorize_review_locked).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									default:
										break;
								}
							}

							//Tell the rest of the app the verse changed, without reloading this fragment
							bIgnoreReload = true;
							// Same rule as any verse-edited broadcast here: it must stay
							// synchronous for bIgnoreReload to be seen.
							LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("msg_VerseEdited"));
							bIgnoreReload = false;
						} else {

							//Record the stats
							MemoryVerseStat sAttempt = new MemoryVerseStat(context);
							sAttempt.MemoryVerseGuid = sVerseGuid;
							sAttempt.pctAccuracy = Integer.toString((int) fAccuracy);
							sAttempt.TypingMode = "1";
							sAttempt.Success = "0";
							sAttempt.WPM = ""; //Words per minute
							sAttempt.Reviewing = ((bIsMemorized) ? "1" : "0");
							sAttempt.ExtraReview = "0";

							//Record the stats
							sAttempt.save();

							//Ask the user to try it again
							sHighlightButton = "cmdRetry";
							if (!bIsMemorized) {
									sUserMessage = getResources().getString(R.string.memorize_memorize_failure).replace("~placeholder1~", Integer.toString(nTargetAccuracy));
							} else {
									sUserMessage = getResources().getString(R.string.memorize_memorize_failure_repeat).replace("~placeholder1~", Integer.toString(nTargetAccuracy));
							}
						}
					} else if (sMode.equals("Master")) {

						SaveHeatMap();

						if (nAccuracy >= nTargetAccuracy) {

							//+1 point if they got 100%!
							if (nAccuracy == 100) {
								// The extra point is given only at exactly 100.
								iPointsGiven += RewardsSystemMethods.givePoints(1, context);
							}

							if (!bIsMemorized) {
								sUserMessage = getResources().getString(R.string.memorize_master_success);
								sHighlightButton = "cmdNext";

								incrementAndSyncCurrentVerse(true, (int) fAccuracy);
							} else {
								sUserMessage = getResources().getString(R.string.memorize_review_success);

								switch (incrementAndSyncCurrentVerse(false, (int) fAccuracy)) {
									case 0:
										sUserMessage = getResources().getString(R.string.memorize_review_additional);
										break;
									case 1:
										sUserMessage = getResources().getString(R.string.memorize_review_success);
										break;
									case 2:
										sUserMessage = getResources().getString(R.string.memorize_review_advanced).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									case 3:
										sUserMessage = getResources().getString(R.string.memorize_review_maxed).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									case 4:
										sUserMessage = getResources().getString(R.string.memorize_review_locked).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									default:
										break;
								}
								sHighlightButton = "cmdNext";
							}

							//Tell the rest of the app the verse changed, without reloading this fragment
							bIgnoreReload = true;
							LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("msg_VerseEdited"));
							bIgnoreReload = false;
						} else {

							//Record the stats
							MemoryVerseStat sAttempt = new MemoryVerseStat(context);
							sAttempt.MemoryVerseGuid = sVerseGuid;
							sAttempt.pctAccuracy = Integer.toString((int) fAccuracy);
							sAttempt.TypingMode = "2";
							sAttempt.Success = "0";
							sAttempt.WPM = ""; //Words per minute
							sAttempt.Reviewing = "0";
							sAttempt.ExtraReview = "0";

							if (!bIsMemorized) {
								sUserMessage = getResources().getString(R.string.memorize_master_failure).replace("~placeholder1~", Integer.toString(nTargetAccuracy));
							} else {
								sUserMessage = getResources().getString(R.string.memorize_master_failure_repeat).replace("~placeholder1~", Integer.toString(nTargetAccuracy));
							}

							//Record the stats
							sAttempt.save();

							sHighlightButton = "cmdRetry";
						}
					}

					Utilities.startSyncService(context);

					if (bCombineVerses) {

						//The (accuracy) part of the full message
						String sCompleted = getResources().getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(nAccuracy));

						//Mention any points given
						if (iPointsGiven > 0) {

							sCompleted += getResources().getString(R.string.memorize_points).replace("~placeholder1~", Integer.toString(iPointsGiven));

							iSuccessfullyReviewed++;
							iPointsGivenCombined += iPointsGiven;
							iPointsGiven = 0;
						}

						if (bReviewBucketAdvance) {
							sCompleted += "  " + Utilities.bucketToFriendlyString(iCurrentBucket, context);
						}

						Toast toastAccuracy = Toast.makeText(context, sCompleted, Toast.LENGTH_LONG);
						toastAccuracy.show();

						//At the last verse, or when the next one isn't memorized, the combined run is done
						if ((_verseIndex >= (rsCollectionVerses.recordCount - 1)) || (!rsCollectionVerses.getRow(_verseIndex + 1).getData("memorized").equals("1"))) {

							//Accuracy over all the combined verses
							final int nFinalAccuracy = (bFirstLetterOnly ? ((int) (((float) iTotalKeyStrokesCorrect / (iTotalBlanksCount - iTotalSkippedChars)) * 100.0f)) : (int) ((((float) iKeyStrokesCorrect / (float) (ssbCompletedText.length() - iTotalSkippedChars)) * 100.0f)));

							new Handler().postDelayed(new Runnable() {
								public void run() {

									String sCompleted = getResources().getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(nFinalAccuracy));

									//Setup the reference of the combined verses
									String sVerseRef = "";
									String sEndingVerse = rsCollectionVerses.getRow(_verseIndex).getData("refVerseEnd");
									String sStartingVerse = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refVerseStart");
									String sBook = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refBook");
									String sChapter = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refChapter");

									// Number of verses in the run; for verses 3 to 7 this is 5.
									int nVerseSpan = Integer.parseInt(sEndingVerse) - Integer.parseInt(sStartingVerse) + 1;

										//Prepare the merged reference...
										sVerseRef = sBook + ' ' + sChapter + ':' + sStartingVerse + '-' + sEndingVerse;

									//We are back at the beginning
									_verseIndex = iStartingVerseIndex;

									bReviewBucketAdvance = false;

									//Determine what message we'll send...
									String sMessageCode = "";
									if (sMode.equals("Type")) {
										sUserMessage = getResources().getString(R.string.memorize_type_review_success);
										sMessageCode = "cmdMemorizeIt";
									} else
									{
										sUserMessage = getResources().getString(R.string.memorize_master_review_success).replace("~placeholder1~", Integer.toString(iSuccessfullyReviewed)).replace("~placeholder2~", Integer.toString(nVerseSpan));
										sMessageCode = "cmdNext";
									}

									final FragTypingComplete dialogFrag = new FragTypingComplete();
									Bundle args = new Bundle();
									args.putString("accuracy", sCompleted);
									args.putString("message", sUserMessage);
									args.putString("title", sVerseRef);
									args.putString("verseGuid", null); //null in this case
									args.putString("highlightButton", sMessageCode);
									args.putBoolean("reviewBucketAdvance", bReviewBucketAdvance);
									args.putInt("pointsGiven", iPointsGivenCombined);
									dialogFrag.setArguments(args);
									bShowingModalFragment = true;
									getActivity().invalidateOptionsMenu();
									Utilities.transact(getActivity(), dialogFrag, "FragTypingComplete", false);
								}
							}, 500L);
							Utilities.HideKeyboard(context);
						} else //Show them the next verse...
						{
							if (nAccuracy < nTargetAccuracy) {
								Utilities.oneTimeTipWithId("SwipeRightToGoBack", getResources().getString(R.string.memorize_swipe_right_title), getResources().getString(R.string.memorize_swipe_right_msg), context);
							}

							//Show the next verse...
							_verseIndex++;
							loadVerse();

							bResumeListening = true;
						}

					} else {

						final String sFinalHighlightButton = sHighlightButton;

						new Handler().postDelayed(new Runnable() {
							public void run() {

								String sCompleted = "";
								// A perfect Master attempt shows no accuracy line.
								int nAlgorithmSafeAccuracy = nAccuracy;

								if (!((sMode.equals("Master")) && (nAlgorithmSafeAccuracy == 100))) {
									sCompleted = getResources().getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(nAlgorithmSafeAccuracy));
								}

								final FragTypingComplete dialogFrag = new FragTypingComplete();
								Bundle args = new Bundle();
								args.putString("accuracy", sCompleted);
								args.putString("message", sUserMessage);
								args.putString("title", getBarTitle().toString());
								args.putString("verseGuid", sVerseGuid);
								args.putString("highlightButton", sFinalHighlightButton);
								args.putBoolean("reviewBucketAdvance", bReviewBucketAdvance);
								args.putInt("pointsGiven", iPointsGiven);
								dialogFrag.setArguments(args);
								bShowingModalFragment = true;
								getActivity().invalidateOptionsMenu();
								Utilities.transact(getActivity(), dialogFrag, "FragTypingComplete", false);
								// Cleared only after the points have been passed to the result
								// screen.
								iPointsGiven = 0; //Reset once the points are shown
							}
						}, 500L);

						Utilities.HideKeyboard(context);
					}

				}

				scrollTextIntoView(ssbCompletedText.length());

				//Reset user input so we're ready for new stuff
				input.clear();

				//Resume listening
				if (bResumeListening)
					bListenForTextChanges = true;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// The result screen is not showing while this view is built.
		bShowingModalFragment = false;

		return v;
	}

}
