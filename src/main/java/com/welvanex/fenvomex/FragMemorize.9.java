package com.welvanex.fenvomex;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.step_view.StepClickListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class FragMemorize extends STFragment implements DbHandlerTask.CallBacks<Void>,
		View.OnClickListener, StepClickListener {
	private ImageView btnPlay;
	private ImageView btnRecord;

	private ProgressBar mModeProgress;

	private DbHandlerTask<Void> mTask;
	private DbHandlerTask<Void> mNoteTagTask;
	private DbHandlerTask<Void> mMemorizeTask;
	private Handler mRecColorHandler;

	private String sMode;
	private String illustration;
	private int[] aiRandomVerseIndices;
	private boolean bRandomize = false;
	private View mainView;
	private ImageView ivIllustration;
	private LocalBroadcastManager localMgr;
	private FragmentActivity context;
	
	private MediaRecorder mRecorder;
	private boolean bRecording = false;
	private boolean bRecordingReference = false;
	private boolean bPlaying = false;
	private boolean bReferenceRecorded = false;
	private boolean bPlayingReference = false;
	private boolean bFirstLetterOnly;
	private HashMap<Character, String> hmKeyMappings;
	private Recordset rsCollectionVerses;
	private ToggleButton tbPlayReference;
	private LinearLayout llControls;
	private int selectedStep;
	private List<String> tagColors;
	private String noteGuid;

	private void LoadKeyMappings() {
		hmKeyMappings = new HashMap<>();
		if (ScriptureBrain.getInstance(getActivity()).IsTablet()) {
			// Each value starts with the key itself, followed by the letters near it on a QWERTY
			// layout. The tablet table lists a few more neighbours than the phone one. Digits and
			// brackets map only to themselves.
			hmKeyMappings.put('a', "aqwsz");
			hmKeyMappings.put('b', "bvghn");
			hmKeyMappings.put('c', "cxdfv");
			hmKeyMappings.put('d', "dserfx");
			hmKeyMappings.put('e', "ewsdr");
			hmKeyMappings.put('f', "fdrtgc");
			hmKeyMappings.put('g', "gftyhv");
			hmKeyMappings.put('h', "hgyujb");
			hmKeyMappings.put('i', "iujko");
			hmKeyMappings.put('j', "jhuikn");
			hmKeyMappings.put('k', "kjiolm");
			hmKeyMappings.put('l', "lkop");
			hmKeyMappings.put('m', "mnk");
			hmKeyMappings.put('n', "nbhjm");
			hmKeyMappings.put('o', "oipkl");
			hmKeyMappings.put('p', "pol");
			hmKeyMappings.put('q', "qwa");
			hmKeyMappings.put('r', "redft");
			hmKeyMappings.put('s', "sawedzx");
			hmKeyMappings.put('t', "trfgy");
			hmKeyMappings.put('u', "uyhji");
			hmKeyMappings.put('v', "vcfgb");
			hmKeyMappings.put('w', "wqase");
			hmKeyMappings.put('x', "xzsdc");
			hmKeyMappings.put('y', "ytghu");
			hmKeyMappings.put('z', "zasx");
			hmKeyMappings.put('0', "0");
			hmKeyMappings.put('1', "1");
			hmKeyMappings.put('2', "2");
			hmKeyMappings.put('3', "3");
			hmKeyMappings.put('4', "4");
			hmKeyMappings.put('5', "5");
			hmKeyMappings.put('6', "6");
			hmKeyMappings.put('7', "7");
			hmKeyMappings.put('8', "8");
			hmKeyMappings.put('9', "9");
			hmKeyMappings.put('(', "(");
			hmKeyMappings.put(')', ")");
			hmKeyMappings.put('[', "[");
			hmKeyMappings.put(']', "]");
		} else {
			hmKeyMappings.put('a', "aqwsz");
			hmKeyMappings.put('b', "bvhn");
			hmKeyMappings.put('c', "cxfv");
			hmKeyMappings.put('d', "dserfx");
			hmKeyMappings.put('e', "ewsdr");
			hmKeyMappings.put('f', "fdrtgc");
			hmKeyMappings.put('g', "gftyhv");
			hmKeyMappings.put('h', "hgyujb");
			hmKeyMappings.put('i', "iujko");
			hmKeyMappings.put('j', "jhuikn");
			hmKeyMappings.put('k', "kjiolm");
			hmKeyMappings.put('l', "lkop");
			hmKeyMappings.put('m', "mnk");
			hmKeyMappings.put('n', "nbjm");
			hmKeyMappings.put('o', "oipkl");
			hmKeyMappings.put('p', "pol");
			hmKeyMappings.put('q', "qwa");
			hmKeyMappings.put('r', "redft");
			hmKeyMappings.put('s', "sawedz");
			hmKeyMappings.put('t', "trfgy");
			hmKeyMappings.put('u', "uyhji");
			hmKeyMappings.put('v', "vcgb");
			hmKeyMappings.put('w', "wqase");
			hmKeyMappings.put('x', "xzdc");
			hmKeyMappings.put('y', "ytghu");
			hmKeyMappings.put('z', "zsx");
			hmKeyMappings.put('0', "0");
			hmKeyMappings.put('1', "1");
			hmKeyMappings.put('2', "2");
			hmKeyMappings.put('3', "3");
			hmKeyMappings.put('4', "4");
			hmKeyMappings.put('5', "5");
			hmKeyMappings.put('6', "6");
			hmKeyMappings.put('7', "7");
			hmKeyMappings.put('8', "8");
			hmKeyMappings.put('9', "9");
			hmKeyMappings.put('(', "(");
			hmKeyMappings.put(')', ")");
			hmKeyMappings.put('[', "[");
			hmKeyMappings.put(']', "]");
		}

		// Space is only in the map when whole words are typed, not in first-letter-only mode.
		if (!bFirstLetterOnly)
			hmKeyMappings.put(' ', " ");
	}

	private void loadRandomVerseIndices() {
		Random oRnd = new Random();
		aiRandomVerseIndices = new int[rsCollectionVerses.recordCount];
		for(int i=0; i<rsCollectionVerses.recordCount; i++) {
			aiRandomVerseIndices[i] = -1;
		}
		// Rejection sampling builds a permutation: each slot redraws until it gets an index not
		// yet used. The -1 fill means empty slots never match a real index 0..n-1. With 3 verses a
		// result could be {2, 0, 1}. With no records the array is empty and the loops never run.
		for(int i=0; i<rsCollectionVerses.recordCount; i++) {
			int iIndex = oRnd.nextInt(rsCollectionVerses.recordCount);
			boolean bUsed = true;
			while(bUsed) {
				bUsed = false;
				// Scans the whole array each time, so later slots need more redraws as fewer
				// indices stay free.
				for(int j=0; j<rsCollectionVerses.recordCount; j++) {
					if (aiRandomVerseIndices[j] == iIndex) {
						iIndex = oRnd.nextInt(rsCollectionVerses.recordCount);
						bUsed = true;
						break;
					}
				}
			}
			aiRandomVerseIndices[i] = iIndex;
		}								
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				localMgr.sendBroadcast(new Intent("msg_HideKeyboard"));
			}
		}, 50);

		if (data != null)
			localMgr.sendBroadcast(data.setAction("com.welvanex.fenvomex.action.SET_MUSIC"));
	}

	private String playReference() {
        // Returns the toggle's on-text while it is checked, otherwise "NO".
        return tbPlayReference.isChecked() ? tbPlayReference.getTextOn().toString() : "NO";
	}

	private void ShowAudioPanel() {
		bReferenceRecorded = rsCollectionVerses.getRow(getVerseIndex()).getData("ReferenceAudioRecorded").equals("1");
		// The reference plays first only if one was recorded and the toggle's on-text is "FIRST".
		bPlayingReference = bReferenceRecorded && playReference().equals("FIRST");
		bPlaying = true;
		getView().findViewById(R.id.ll_action_menu).setVisibility(View.GONE);
		getView().findViewById(R.id.cl_media_controls).setVisibility(View.VISIBLE);
	}

	private void StopPlayback() {
		// The stop broadcast always goes out. The panel is restored only if playback was active.
		localMgr.sendBroadcast(new Intent("msg_StopPlayback"));
		if (bPlaying) {
			bPlaying = false;
			getView().findViewById(R.id.ll_action_menu).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.cl_media_controls).setVisibility(View.GONE);
			llControls.setVisibility(View.GONE);
			// Clears the shuffled order, so the next playback starts unshuffled or builds a new
			// one.
			aiRandomVerseIndices = null;
			bRandomize = false;
			localMgr.sendBroadcast(new Intent("msg_ShowKeyboard"));
		}
	}

	private String getFileName(boolean isReference) {
		if (context == null || !isValidVerseIndex())
			return null;

		File oFolder;
		try {
			String guid = rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid");
			if (guid == null || guid.trim().isEmpty())
				return null;

			oFolder = context.getFilesDir();
			if (oFolder == null)
				return null;
			// For a guid "abc" the path is "<filesDir>/abc.caf", or "<filesDir>/abc_ref.caf" for
			// the reference. The name is null when there is no activity, the verse index is
			// invalid or the guid is blank.
			return oFolder.getAbsolutePath() + "/" + guid + (isReference ? "_ref" : "") + ".caf";

		} catch (Exception ignored) {
		}
		return null;
	}

	private void executeWithPermission(int requiredCode,  String requiredPermission) {
		String[] permissions = {requiredPermission};
		if (Build.VERSION.SDK_INT >= 23 &&
				context.checkSelfPermission(requiredPermission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(permissions, requiredCode);
		} else {
			// Below API 23, or when already granted, the result handler is called directly with a
			// grant, so both paths run the same switch.
			onRequestPermissionsResult(requiredCode, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty result array comes back when the request is interrupted, so nothing runs.
		if (grantResults.length == 0)
			return;

		boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
		String ungranted = permissions.length > 0 ? permissions[0] : "";
		switch (requestCode) {
			case 1:
				if (isGranted) {
					pickOrStopMusic();
				} else {
					permissionsSettingsDialog(ungranted);
				}
				break;
			case 10:
				if (isGranted) {
					transitionRecordingState();
				} else {
					permissionsSettingsDialog(ungranted);
				}
				break;
			case 11:
				playAudio();
				break;
		}
	}


	private void beginRecording(boolean bForReference, final int fiAttempt) {
		if (context == null || !isValidVerseIndex())
			return ;

		// Releases any earlier recorder before a new one is made for this attempt.
		cleanupMediaRecorder();

		bRecording = true;
		btnPlay.setEnabled(false);
		bRecordingReference = bForReference;

		try {
			mRecorder = new MediaRecorder();
			// MediaRecorder needs the source before the output format, and the encoder and its
			// settings after the format.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			String outputPath = getFileName(bRecordingReference);
			if (outputPath == null)
				throw new IllegalStateException("Unable to generate file name for recording");

			File outputFile = new File(outputPath);
			// An existing file is deleted first, so the new take replaces the old recording.
			if (outputFile.exists() && !outputFile.delete())
				throw new IllegalStateException("Unable to delete existing recording file");

			outputFile = new File(outputPath);
			File parentDir = outputFile.getParentFile();
			if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs())
				throw new IllegalStateException("Unable to create recording directory");

			mRecorder.setOutputFile(outputFile.getAbsolutePath());
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Attempt tiers: 1 is 96 kbps at 44.1 kHz, 2 is 64 kbps at 44.1 kHz, 3 sets only 64
			// kbps, and 4 or more keeps the encoder defaults.
			if (fiAttempt == 1) {
				mRecorder.setAudioEncodingBitRate(96000);
				mRecorder.setAudioSamplingRate(44100);
			} else if (fiAttempt == 2) {
				mRecorder.setAudioEncodingBitRate(64000);
				mRecorder.setAudioSamplingRate(44100);
			} else if (fiAttempt == 3) {
				mRecorder.setAudioEncodingBitRate(64000);
			}
		} catch (Exception e) {
			new AlertStacked(context)
					.setTitle(R.string.memorize_record_error)
					.setMessage(e.getMessage() + " " + e.getStackTrace())
					.setPositiveButton(android.R.string.ok, null)
					.show();
			bRecording = false;
			return ;
		}

		// hardware specific, sometimes it throws exception, retry few times
		try {
			mRecorder.prepare();

			new AlertStacked(context)
					.setTitle(R.string.memorize_record_title)
					.setMessage(R.string.memorize_record_msg)
					.setPositiveButton(R.string.memorize_record_start, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							bRecording = true;
							btnPlay.setEnabled(false);
							cycleRecColors(btnRecord);
							try {
								mRecorder.start();
							} catch (Exception e) {
								// When start fails, recording is retried with the next, lower
								// tier. After attempt 4 it gives up, shows the error and stops the
								// colour cycling.
								if (fiAttempt >= 4) {
									new AlertStacked(context)
											.setTitle(R.string.memorize_record_start_error)
											.setMessage(e.getMessage() + " " + e.getStackTrace())
											.setPositiveButton(android.R.string.ok, null)
											.show();
									mRecColorHandler.removeCallbacksAndMessages(null);
								} else {
									beginRecording(bRecordingReference, fiAttempt + 1);
								}
								bRecording = false;
							}
						}
					}).show();
		} catch (IOException e) {
			// exception indicates not supported encoding, proceed without recording
			bRecording = false;
			btnPlay.setEnabled(true);
			mRecColorHandler.removeCallbacksAndMessages(null);
			Toast.makeText(context,
					getString(R.string.memorize_record_unsupported).replace("~placeholder1~", e.getMessage()),
					Toast.LENGTH_LONG).show();
		}
	}

	private void permissionsSettingsDialog(String permission) {
		// The settings dialog is shown only when the system gives no rationale prompt for this
		// permission.
		if (shouldShowRequestPermissionRationale(permission))
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppAlertDialogTheme);
		// The dialog cannot be dismissed by tapping outside, so the user must choose settings or
		// cancel.
		builder.setCancelable(false)
				.setPositiveButton(R.string.dialog_setting_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", context.getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setTitle("Permission Alert");
		builder.setMessage(R.string.dialog_message);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public Void doInBackGround() {
		ScriptureBrain.getInstance(context).downloadMediaFile(illustration);
		return null;
	}

	@Override
	public void onResultReceived(Void result) {
		// Skips applying the image if the download task was cancelled. Type mode shows the
		// illustration at alpha 15, other modes at 100.
		if (!mTask.isCancelled()) {
			BitmapDrawable oImage = bitmapToDrawable(illustration);
			ivIllustration.setImageDrawable(oImage);
			applyGreyFilter();
			if (sMode.equals("Type"))
				setIllustrationAlpha(15, oImage);
			else
				setIllustrationAlpha(100, oImage);
		}
	}

	private void resetDataPassingFlags() {
		Preferences.putBoolean("is_from_typing_complete", false);
		Preferences.putBoolean("is_from_typing_mode", false);
		Preferences.putBoolean("is_review_freq_changed", false);
		Preferences.putBoolean("is_flash_card", false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_bible_chapter:
				openBible();
				break;
			case R.id.iv_tag:
				openTag();
				break;
			case R.id.iv_note:
				openNotes();
				break;
		}
	}

	@Override
	public void onStepClicked(int selectedStep) {
		// A pending memorize task is cancelled first, so it cannot apply its result after the mode
		// changes.
		cancelTask();
		this.selectedStep = selectedStep;
		switch (selectedStep) {
			case 0:
				setTypingModeLocal(getString(R.string.memorize_type), false);
				break;
			case 1:
				setTypingModeLocal(getString(R.string.memorize), this.selectedStep != 1);
				break;
			case 2:
				setTypingModeLocal(getString(R.string.memorize_master), false);
				break;
		}
	}

	private void cancelTask() {
		mModeProgress.setVisibility(View.INVISIBLE);

		if (mMemorizeTask != null && !mMemorizeTask.isCancelled()) {
			mMemorizeTask.cancel(true);
			// Cleared so a later cancel does not touch a finished task.
			mMemorizeTask = null;
		}
	}

	private void loadNotesAndTags() {
		if(this.rsCollectionVerses == null){
			return;
		}
		// A missing book becomes an empty string, so the replacements below cannot fail on null.
		String book = rsCollectionVerses.getRow(getVerseIndex()).getData("refBook") == null ? ""
				: rsCollectionVerses.getRow(getVerseIndex()).getData("refBook");
		// longer roman numerals first so "II " is not partly matched by "I "
		book = book.replace("III ", "3 ").replace("II ", "2 ").replace("I ", "1 ").replace("Psalms", "Psalm");
		final int bookIndex = Versification.getInstance().getBibleBookIndex(book);

		// -1 means the book name was not recognised, so no notes or tags are looked up.
		if (bookIndex == -1)
			return;

		mNoteTagTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Void>() {
			@Override
			public Void doInBackGround() {
				noteGuid = Query
						.SELECT("BibleNoteGuid")
						.FROM("BibleNotes")
						.WHERE("username", Utilities.getUserName(context))
						.AND("RefBookIndex", String.valueOf(bookIndex))
						.AND("RefChapter", rsCollectionVerses.getRow(getVerseIndex()).getData("refChapter"))
						.AND("RefVerse", rsCollectionVerses.getRow(getVerseIndex()).getData("refVerseStart"))
						.AND("NoteText <> ''")
						.ExecuteString(context);

				Recordset notesRS = Query.SELECT("b.TagColor")
						.FROM("BibleTagsXVerses a JOIN BibleTags b on a.BibleTagGuid = b.BibleTagGuid and b.deleted = 0")
						.WHERE("a.username", Utilities.getUserName(context))
						.AND("RefBookIndex", String.valueOf(bookIndex))
						.AND("RefChapter", rsCollectionVerses.getRow(getVerseIndex()).getData("refChapter"))
						.AND("RefVerse", rsCollectionVerses.getRow(getVerseIndex()).getData("refVerseStart"))
						.AND("a.Deleted = 0")
						.ExecuteRecordset(context);

				if (notesRS.recordCount > 0) {
					tagColors = new ArrayList<>();
					for (Record record : notesRS.Rows) {
						tagColors.add(record.getData("TagColor"));
					}
				} else {
					tagColors = null;
				}
				return null;
			}

			@Override
			public void onResultReceived(Void result) {
				// The result can arrive after the fragment is detached, when its views and
				// resources can no longer be used.
				if (!isAdded())
					return;

				ImageView ivTag = mainView.findViewById(R.id.iv_tag);
				ImageView ivNote = mainView.findViewById(R.id.iv_note);


				// A null or empty note guid means no note with text, so the grey icon is shown.
				if (!TextUtils.isEmpty(noteGuid))
					ivNote.setImageResource(R.drawable.ic_note_red_filled);
				else
					ivNote.setImageResource(R.drawable.ic_note_grey_filled);

				// mutate() keeps the tint from spreading to other users of the same drawable.
				Drawable wrappedDrawable = ivTag.getDrawable().mutate();
				if (tagColors != null && tagColors.size() > 0) {
					// The last tag colour is shown first. Only more than one colour starts the
					// cycling.
					DrawableCompat.setTint(wrappedDrawable, Color.parseColor(tagColors.get(tagColors.size() - 1)));
					if(tagColors.size() > 1)
						cycleTagColors(ivTag, wrappedDrawable);
				} else {
					DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.no_tag_color));
				}
			}
		});
		mNoteTagTask.execute();
	}
}
