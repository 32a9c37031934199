package com.welvanex.fenvomex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.step_view.StepClickListener;

import java.io.File;

/**
 * Memorize screen: switches the input keyboard, picks or stops background music, records verse
 * audio and starts playback through STAudioService.
 */
public class FragMemorize extends STFragment implements DbHandlerTask.CallBacks<Void>, View.OnClickListener, StepClickListener {

	private LocalBroadcastManager localMgr;
	private Intent intStAudioService;
	private Recordset rsCollectionVerses;
	private String sCollectionGuid;
	private String sForceVerseGuid;
	private int _verseIndex;
	private boolean bRandomize = false;
	private int[] aiRandomVerseIndices;
	private boolean bRecording = false;
	private boolean bRecordingReference = false;
	private boolean bIgnoreReload = false;
	private int iVolume;
	private int iPlayNext = 0;
	private int iStartIndex = 0;
	private int iPlayEachEntry = 1;
	private boolean bCombineVerses;
	private FragmentActivity context;
	private EditText txtInput;
	private TextView tvOriginal;

	/**
	 * Puts txtInput into number entry. Both branches reset the IME options, so the result does not
	 * depend on the keyboard's previous state.
	 */
	private void switchToNumericKeyboard() {
		int inputType;
		int imeOptions;
		InputMethodManager imm;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
			// Newer keyboards get the text input type plus the "nm" private option instead of the phone pad
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT;
			txtInput.setInputType(inputType);
			txtInput.setImeOptions(imeOptions);
			txtInput.setPrivateImeOptions("nm");
			// The keyboard only sees the new input type and private option after a restart. A null
			// manager just skips the restart.
			imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.restartInput(txtInput);
			}
		} else {
			inputType = InputType.TYPE_CLASS_PHONE;
			txtInput.setInputType(inputType);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// setAutofillHints exists only from API 26 (O).
				txtInput.setAutofillHints(View.AUTOFILL_HINT_PHONE);
			}
			// Clears any "nm" option left over from the newer branch.
			txtInput.setPrivateImeOptions(null);
			txtInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
		}
	}

	private void switchToTextKeyboard() {
		final int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		// Returns early when already in text mode, so repeated calls do not reset the field or
		// restart the keyboard.
		if (txtInput.getInputType() == inputType)
			return;
		txtInput.setInputType(inputType);
		// Drops the "nm" option set by switchToNumericKeyboard.
		txtInput.setPrivateImeOptions(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Restarts only when a keyboard is attached to a text field.
			if (imm != null && imm.isAcceptingText()) {
				imm.restartInput(txtInput);
			}
		}
	}

	private void pickOrStopMusic() {
		// An empty preference means no music has been chosen, so the picker opens directly.
		// Otherwise the user can choose again, stop the music or cancel.
		if (Preferences.getString("BGMusic").isEmpty()) {
			pickMusic();
		} else {
			new AlertStacked(context)
				.setTitle(R.string.memorize_music_title)
				.setMessage(R.string.memorize_music_msg)
				.setPositiveButton(R.string.memorize_music_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pickMusic();
					}
				})
				.setNeutralButton(R.string.memorize_music_stop, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The stored choice is cleared before the broadcast, so the empty value is
						// already saved when receivers react.
						Preferences.putString("BGMusic", "");
						Intent intent = new Intent("com.welvanex.fenvomex.action.SET_MUSIC")
							.setType("audio/ogg");
						localMgr.sendBroadcast(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		}
	}

	private void pickMusic() {
		// Pauses playback before the picker takes over the screen.
		localMgr.sendBroadcast(new Intent("com.welvanex.fenvomex.action.PAUSE"));
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		// Request code 1 identifies this pick when the result comes back.
		startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.memorize_music_gallery)), 1);
	}

	private LinearLayout llReferenceDrill;

	/**
	 * Stops an active recording, awarding the badge only when the reference was being recorded. If
	 * the verse already has audio, asks what to do with it first. Otherwise starts recording.
	 */
	private void transitionRecordingState() {
		if (bRecording) {
			if (bRecordingReference) RewardsSystemMethods.giveBadge(getString(R.string.memorize_recording_artist), context);
			StopRecording(false);
		} else if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
			// Custom dialog
			final LayoutInflater inflater = context.getLayoutInflater();
			final View view = inflater.inflate(R.layout.dialog_overwrite_recording, null);
			final Dialog dlgOverwrite = new AlertDialog.Builder(context).setTitle(R.string.memorize_recording_overwrite).setView(view).create();

			((Button) view.findViewById(R.id.btnYes)).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					dlgOverwrite.dismiss();
					beginRecording(false, 1);
				}
			});
			((Button) view.findViewById(R.id.btnRerecord)).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					dlgOverwrite.dismiss();
					beginRecording(true, 1);
				}
			});
			((Button) view.findViewById(R.id.btnDelete)).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					dlgOverwrite.dismiss();

					new AlertStacked(context)
							.setTitle(R.string.memorize_recording_delete)
							.setPositiveButton(R.string.memorize_recording_delete_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Deletes both recorded files, then clears both flags in the
									// row and in the saved MemoryVerse so they agree.
									File file = new File(getFileName(false));
									if (file.exists()) file.delete();
									file = new File(getFileName(true));
									if (file.exists()) file.delete();
									rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "VerseAudioRecorded", "0");
									rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "ReferenceAudioRecorded", "0");
									final MemoryVerse mv = new MemoryVerse(context, rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid"));
									mv.ReferenceAudioRecorded = "0";
									mv.VerseAudioRecorded = "0";
									mv.save();
									// sendBroadcastSync runs the receivers before it returns, so
									// they see the flag set to true. With an asynchronous send
									// they would run after it was reset to false.
									bIgnoreReload = true;
									localMgr.sendBroadcastSync(new Intent("msg_VerseEdited"));
									bIgnoreReload = false;
								}
							})
							.setNegativeButton(R.string.memorize_recording_delete_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							})
							.show();
				}
			});
			((Button) view.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { dlgOverwrite.dismiss(); }
			});

			dlgOverwrite.show();
		} else {
			beginRecording(false, 1);
		}
	}

	private LinearLayout llControls;
	private ToggleButton tbPlayReference;
	private ToggleButton tbPlayCollection;

	private void playAudio() {
		// Shuffle builds a fresh random order each time playback starts.
		if (tbShuffle.isChecked()) {
			loadRandomVerseIndices();
			bRandomize = true;
		}

		// These options apply only to whole-collection playback, so they are hidden otherwise.
		if (tbPlayCollection.isChecked()) {
			llPlayOnlyTheNext.setVisibility(View.VISIBLE);
			llPlayEachEntry.setVisibility(View.VISIBLE);
			llReferenceDrill.setVisibility(View.VISIBLE);
			llShuffle.setVisibility(View.VISIBLE);
		} else {
			llPlayOnlyTheNext.setVisibility(View.GONE);
			llPlayEachEntry.setVisibility(View.GONE);
			llReferenceDrill.setVisibility(View.GONE);
			llShuffle.setVisibility(View.GONE);
		}

		// The service receives a snapshot of these values. Later field changes reach it only
		// through another start.
		intStAudioService = new Intent(context, STAudioService.class)
			.setAction("com.welvanex.fenvomex.action.START")
			.putExtra("sCollectionGuid", sCollectionGuid)
			.putExtra("_verseIndex", _verseIndex)
			.putExtra("aiRandomVerseIndices", aiRandomVerseIndices)
			.putExtra("bRandomize", bRandomize)
			.putExtra("iVolume", iVolume)
			.putExtra("iStartIndex", iStartIndex)
			.putExtra("iPlayNext", iPlayNext)
			.putExtra("sPlayReference", tbPlayReference.getText().toString())
			.putExtra("bPlayEntireCollection", tbPlayCollection.isChecked())
			.putExtra("bReferenceDrill", tbReferenceDrill.isChecked())
			.putExtra("iPlayEachEntry", iPlayEachEntry)
			.putExtra("sForceVerseGuid", sForceVerseGuid)
			.putExtra("bCombineVerses", bCombineVerses);
		context.startService(intStAudioService);

		Utilities.HideKeyboard(context);

		final Handler handler = new Handler();
		// The controls appear 250 ms after the keyboard is asked to hide.
		handler.postDelayed(new Runnable() {
			@Override public void run() { llControls.setVisibility(View.VISIBLE); }
		}, 250L);

		ShowAudioPanel();
	}

	/**
	 * Removes foreground colors inside [startOffset, endOffset) by detaching each overlapping span
	 * and reattaching it outside the range. A null builder changes nothing.
	 */
	private void splitSpansFromRange(int startOffset, int endOffset, SpannableStringBuilder ssb) {
		ForegroundColorSpan colorSpantmp;
		if (ssb == null) {
			return;
		}
		ForegroundColorSpan spans[] = ssb.getSpans(startOffset, endOffset, ForegroundColorSpan.class);
		if (spans == null) {
			return;
		}
		for (int i = 0, isize = spans.length; i < isize; i++) {
			colorSpantmp = spans[i];
			int tmpStartOffset = ssb.getSpanStart(colorSpantmp);
			int tmpEndOffset = ssb.getSpanEnd(colorSpantmp);

			ssb.removeSpan(colorSpantmp);
			if (tmpStartOffset < startOffset) {
				ssb.setSpan(colorSpantmp, tmpStartOffset, startOffset - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (tmpEndOffset > endOffset) {
				ssb.setSpan(colorSpantmp, endOffset, tmpEndOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Moves txtInput down to the bottom of the line holding offset iWhere. Before tvOriginal is
	 * laid out there is no Layout, so nothing moves.
	 */
	private void scrollTextIntoView(int iWhere) {
		final Layout layout = tvOriginal.getLayout();
		if (layout == null)
			return;
		final int iPreviousLineBottom = layout.getLineBottom(layout.getLineForOffset(iWhere));
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) txtInput.getLayoutParams();
		lp.topMargin = iPreviousLineBottom;
		txtInput.setLayoutParams(lp);
	}

	private LinearLayout llPlayOnlyTheNext;
	private LinearLayout llShuffle;
	private LinearLayout llPlayEachEntry;
	private ToggleButton tbShuffle;
	private ToggleButton tbReferenceDrill;
}
