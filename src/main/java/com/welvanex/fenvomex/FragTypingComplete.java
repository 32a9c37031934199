/*
 * Shows the results screen after a typing session: accuracy, message, review counts and a
 * two-layer level progress bar, plus buttons that store a chosen typing mode in preferences and
 * pop back to the previous fragment. For a memorized verse, a spinner lets the user move it to
 * another review bucket. Licensed users confirm the move in a dialog, after which setReviewBucket
 * saves the verse, records the change in preferences through setReview and sends a local
 * broadcast. Licensed users also get a rank string loaded by a DbHandlerTask, which calls back
 * into doInBackGround and onResultReceived. Unlicensed users see ads while the screen is resumed
 * and get upgrade prompts instead of the rank and the bucket change.
 */
package com.welvanex.fenvomex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvanex.DbHandlerTask;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;

public class FragTypingComplete extends STFragment implements DbHandlerTask.CallBacks<String> {

	private FragmentActivity context;
	private String sVerseGuid;
	private Dialog dlgReviewFrequency;
	/**
	 * When false, the next spinner selection event is swallowed and the flag is set back to true.
	 * Code that resets the spinner sets it first, so its own setSelection does not reopen a
	 * dialog.
	 */
	private boolean bListenForBucketChanges = true;
	private int iLastSelectedIndex = 0;
	/**
	 * Parsed once in onCreateView and reused in the tvStats text on both the licensed and the
	 * unlicensed path.
	 */
	private int iUserLevel;
	private TextView tvStats;

	public FragTypingComplete() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		setScreenTitle("FragTypingComplete");
		// Needed so onCreateOptionsMenu runs and adds the share item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		((ActivityMain)context).hideAds();
		if (dlgReviewFrequency != null && dlgReviewFrequency.isShowing())
			dlgReviewFrequency.dismiss();
		// Cancels the rank query started in onCreateView, so it stops when the screen is left.
		if (taskStats != null)
			taskStats.cancel(true);
	};

	@Override
	public void onResume() {
		super.onResume();
        if(!Utilities.isLicensed(context))
            ((ActivityMain)context).showAds();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_typing_complete, container, false);
		// The arguments must hold "title", "verseGuid", "highlightButton", "accuracy", "message"
		// and "pointsGiven". highlightButton must not be null, because it is compared with equals
		// below.
		setTitle(getArguments().getString("title"));
		sVerseGuid = getArguments().getString("verseGuid");
		final String highlightButton = getArguments().getString("highlightButton");

        int iVersesInReview = ScriptureBrain.getInstance(getActivity()).getVersesCurrentCount();
        int iMemorizedVerses = ScriptureBrain.getInstance(getActivity()).getVersesMasteredCount();

        UserReward userReward = new UserReward(context, ScriptureBrain.getInstance(context).sUserName);
        iUserLevel = Integer.parseInt(userReward.STLevel.toString());
		((TextView)rootView.findViewById(R.id.tvAccuracy)).setText(getArguments().getString("accuracy"));
		((TextView)rootView.findViewById(R.id.tvMessage)).setText(getArguments().getString("message"));
        ((TextView)rootView.findViewById(R.id.tvReviewStatus)).setText(Integer.toString(iMemorizedVerses-iVersesInReview) + " " + getString(R.string.due) + " | " + Integer.toString(iVersesInReview) + getString(R.string.current));

        int iPointsGained = getArguments().getInt("pointsGiven");
        TextView tvPoints = ((TextView)rootView.findViewById(R.id.tvPoints));
        // A session that gave zero or negative points hides the points line.
        if(iPointsGained < 1)
            tvPoints.setVisibility(View.GONE);

		// handle the level progress bar
		ProgressBar pbLevel = (ProgressBar) rootView.findViewById(R.id.pblevelprogress);
		int iPoints = Integer.parseInt(userReward.STPoints.toString());
        // The threshold for the current level is pointsToLevelUp(level) and the next threshold is
        // pointsToLevelUp(level + 1). Progress is a percentage of the gap between the two.
        int iPointsNeededForCurrentLevel = RewardsSystemMethods.pointsToLevelUp(iUserLevel);
        int iPointsToLevelUp = RewardsSystemMethods.pointsToLevelUp(iUserLevel+1); 
        float point_range = iPointsToLevelUp - iPointsNeededForCurrentLevel;
        
        // The secondary layer includes this session's points. With thresholds of 300 and 500 and
        // 450 points in total, it is (450 - 300) / 200 * 100 = 75.
        int iSpoints = (int) (((float) (iPoints - iPointsNeededForCurrentLevel) / point_range) * 100.0F);
       	pbLevel.setSecondaryProgress(iSpoints);
        int iPointsEarnedToward = iPoints - iPointsGained;
        // The primary layer excludes this session's gain. With 50 points gained in the example
        // above, it is (400 - 300) / 200 * 100 = 50, so the band from 50 to 75 shows the new
        // points.
        iSpoints = (int) (((float) (iPointsEarnedToward - iPointsNeededForCurrentLevel) / point_range) * 100.0F);
        pbLevel.setProgress(iSpoints);

		int iCurrentCount = pbLevel.getSecondaryProgress();
		pbLevel.setSecondaryProgress(iCurrentCount);

		TextView tvPointsProgress = (TextView) rootView.findViewById(R.id.tvPointsProgress);
	
		((TextView)rootView.findViewById(R.id.tvPointsCurrentLevel)).setText(Integer.toString(iPointsNeededForCurrentLevel));
		((TextView)rootView.findViewById(R.id.tvPointsNextLevel)).setText(Integer.toString(iPointsToLevelUp));
		((TextView)rootView.findViewById(R.id.tvCurrentLevelProgress)).setText(getString(R.string.level) + " " + userReward.STLevel.toString());
		((TextView)rootView.findViewById(R.id.tvNextLevelProgress)).setText(getString(R.string.level) + " " + Integer.toString(Integer.parseInt(userReward.STLevel.toString()) + 1));

        tvStats = (TextView)rootView.findViewById(R.id.tvStats);
		
		// Unlicensed users get a fixed upgrade message and no background query. Licensed users get
		// the rank filled in later by onResultReceived.
		if (!Utilities.isLicensed(context))
		{
			tvStats.setText(getString(R.string.level) + " " + Integer.toString(iUserLevel) + " | " + getString(R.string.typing_rank_upgrade) + " " + getString(R.string.typing_rank_upgrade_msg) );
		}
		else
		{
            // Kept in a field so onPause can cancel it. The fragment itself supplies the
            // callbacks.
            taskStats = new DbHandlerTask<String>(this);
			taskStats.execute();
		}
		
		Button cmdTypeIt = (Button) rootView.findViewById(R.id.cmdTypeIt);
		cmdTypeIt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Refreshes the options menu before popping back.
				getActivity().invalidateOptionsMenu();
				setTypingMode("Type", false);
			}  
		});
		
		Button cmdMemorizeIt = (Button) rootView.findViewById(R.id.cmdMemorizeIt);
		cmdMemorizeIt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getActivity().invalidateOptionsMenu();
				setTypingMode("Memorize", false);
			}  
		});
		
		Button cmdMasterIt = (Button) rootView.findViewById(R.id.cmdMasterIt);
		cmdMasterIt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setTypingMode("Master", false);
			}
		});
		
		Button cmdRetry = (Button) rootView.findViewById(R.id.cmdRetry);
		cmdRetry.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Reuses the mode already stored in preferences, so Retry repeats the same mode.
				setTypingMode(Utilities.GetPreferenceString("typing_mode", context), false);
			}
		});
		
		Button cmdNext = (Button) rootView.findViewById(R.id.cmdNext);
		cmdNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The only caller of the three-argument overload. It stores "Type" and sets the
				// cmdNext preference to true.
				setTypingMode("Type", false, true);
			}
		});

		// set focus for button based off of calling page
		
		if (highlightButton.equals("cmdNext"))
		{
			// Only one button is emphasized. A highlightButton value that matches no button leaves
			// every button in its default style.
			cmdNext.setTextColor(context.getResources().getColor(R.color.btn_text_color_black));
			cmdNext.setTypeface(null, Typeface.BOLD);
		}
		else if (highlightButton.equals("cmdRetry"))
		{
			cmdRetry.setTextColor(context.getResources().getColor(R.color.btn_text_color_black));
			cmdRetry.setTypeface(null, Typeface.BOLD);
		}
		else if (highlightButton.equals("cmdTypeIt"))
		{
			cmdTypeIt.setTextColor(context.getResources().getColor(R.color.btn_text_color_black));
			cmdTypeIt.setTypeface(null, Typeface.BOLD);
		}
		else if (highlightButton.equals("cmdMemorizeIt"))
		{
			cmdMemorizeIt.setTextColor(context.getResources().getColor(R.color.btn_text_color_black));
			cmdMemorizeIt.setTypeface(null, Typeface.BOLD);
		}
		else if (highlightButton.equals("cmdMasterIt"))
		{
			cmdMasterIt.setTextColor(context.getResources().getColor(R.color.btn_text_color_black));
			cmdMasterIt.setTypeface(null, Typeface.BOLD);
		}
		// A missing guid becomes an empty string before the MemoryVerse lookup below.
		if (sVerseGuid == null){
			sVerseGuid = "";
		}

		// Get the review bucket spinner. 
		final Spinner spReviewBucket = (Spinner) rootView.findViewById(R.id.spReviewBucket);

		// Set the spinner selection based off the values in the DB
		final MemoryVerse memoryVerse = new MemoryVerse(context, sVerseGuid);
        // Only verses whose Memorized value is "1" offer the bucket spinner. Other verses hide it.
        if (memoryVerse.Memorized.equals("1")) {
            // Stored bucket numbers are converted to spinner positions by Utilities.bucketToIndex.
            final int iCurrentBucketIndex = Utilities.bucketToIndex(Integer.parseInt(memoryVerse.CurrentBucket.toString()));
            int iMaxBucketIndex = Utilities.bucketToIndex(Integer.parseInt(memoryVerse.MaxBucket.toString()));

            // Set before any listener exists, so this initial selection never triggers a dialog.
            spReviewBucket.setSelection(iCurrentBucketIndex);
            iLastSelectedIndex = iCurrentBucketIndex;     // track the last selected index

            // attach the listener after a short delay, past the initial selection
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Every time the spinner's item is selected, display a custom dialog.
                    spReviewBucket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // position is the new spinner index. The dialog buttons hand it to
                        // setReviewBucket unchanged.
                        public void onItemSelected(AdapterView<?> parent, View selectedView, final int position, long id) {
                            if (!bListenForBucketChanges) {  // early exit so we don't show the dialog again
                                bListenForBucketChanges = true;
                                return;
                            }

                            // Unlicensed users cannot change the bucket. They see an upgrade
                            // prompt, and the spinner is put back.
                            if (!Utilities.isLicensed(context)) {
                                dlgReviewFrequency = new AlertStacked(context)
                                        .setTitle(getResources().getString(R.string.typing_upgrade_title))
                                        .setMessage(getResources().getString(R.string.typing_upgrade_msg))
                                        .setPositiveButton(getResources().getString(R.string.typing_upgrade_btn), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
                                            }
                                        })
                                        .setNeutralButton(getResources().getString(R.string.typing_upgrade_no), null)
                                        .setCancelable(true)
                                        .show();
                                // Must be set before setSelection, so the selection event caused
                                // by the reset is ignored and does not reopen this dialog. The
                                // reset always returns to the index read when the view was built.
                                bListenForBucketChanges = false;
                                spReviewBucket.setSelection(iCurrentBucketIndex);
                                return;
                            }

                            // Change applies the new bucket to this verse only. Lock also pins the
                            // verse there. Cancel and Back both restore the original index through
                            // the same flag and reset.
                            dlgReviewFrequency = new AlertStacked(context)
                                    .setTitle(getResources().getString(R.string.typing_frequency_title))
                                    .setMessage(getResources().getString(R.string.typing_frequency_msg))
                                    .setPositiveButton(getResources().getString(R.string.typing_frequency_change), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            setReviewBucket(position, memoryVerse, false);       // user chose to change review frequency on this verse only
                                        }
                                    })
                                    .setNeutralButton(getResources().getString(R.string.typing_frequency_lock), new DialogInterface.OnClickListener() {        // user wishes to lock this verse's review frequency
                                        public void onClick(DialogInterface dialog, int which) {
                                            setReviewBucket(position, memoryVerse, true);
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {    // user discards changes, and resets the spinner to previous value
                                        public void onClick(DialogInterface dialog, int which) {
                                            bListenForBucketChanges = false;
                                            spReviewBucket.setSelection(iCurrentBucketIndex);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {       // user disregards changes by pressing back
                                        public void onCancel(DialogInterface dialog) {
                                            bListenForBucketChanges = false;
                                            spReviewBucket.setSelection(iCurrentBucketIndex);
                                        }
                                    })
                                    .show();
                        }

                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            }, 500);
        } else { // verse not memorized
            spReviewBucket.setVisibility(View.GONE);
        }
		return rootView;
	}

	/**
	 * Index 0 means "none" and clears the verse's memorized state. Any other index maps to a
	 * bucket string through Utilities.indexToBucketAsString. bLockInBucket chooses between
	 * MaxBucket "-1" (locked) and "0".
	 */
	private void setReviewBucket(int bucketIndex, MemoryVerse mv, boolean bLockInBucket) {
		// All bucket fields go to "0" and the next review date is cleared, so the verse leaves
		// review entirely.
		if (bucketIndex == 0) { // special case: "none" review frequency
			mv.Memorized = "0";
			mv.NextReviewOn = null;
			mv.CurrentBucket = "0";
			mv.MaxBucket = "0";
		} else {
			mv.CurrentBucket = Utilities.indexToBucketAsString(bucketIndex);
			// A "-1" bucket has no scheduled review. Any other bucket gets its next date from
			// Utilities.nextReviewDateForBucket, based on LastMemorizedOn.
			if (mv.CurrentBucket.equals("-1"))
				mv.NextReviewOn = null;
			else
				mv.NextReviewOn = Utilities.nextReviewDateForBucket(mv.CurrentBucket, mv.LastMemorizedOn);
			if (bLockInBucket)
				mv.MaxBucket = "-1";		// locked bucket
			else
				mv.MaxBucket = "0";
		}
		// The verse is saved before the preferences and the broadcast are written, so both reflect
		// the stored values.
		mv.save();

		// flag the review frequency change in preferences
		setReview(mv.CurrentBucket.toString(), mv.NextReviewOn==null ? "" : mv.NextReviewOn.toString(), mv.Memorized.toString());
		
		// broadcast the bucket change
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ReviewBucketChanged")
			.putExtra("currentBucket", mv.CurrentBucket)
			.putExtra("nextReviewOn", mv.NextReviewOn));
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds item id 1, always shown in the action bar. onOptionsItemSelected matches on that
		// id.
		menu.add(0,1,0,getResources().getString(R.string.typing_share)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId())
		{
			case 1:
				// Reloads the verse by guid when tapped, then shares its reference and text.
				MemoryVerse mvCurrent = new MemoryVerse(context, sVerseGuid);
				Utilities.shareVerse(sVerseGuid, Utilities.getVerseReference(mvCurrent), mvCurrent.VerseText.toString(), context);
			break;
		}

		// Returns the superclass result even for the share item handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the fragment is restored from saved state, the keyboard is hidden after 250 ms.
		// Otherwise it is hidden at once.
		if(savedInstanceState!=null){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Utilities.HideKeyboard(context);
				}
			}, 250);
		}else{
			Utilities.HideKeyboard(context);
		}
	}
	
	/**
	 * Preferences are the only channel back to the previous screen, since popFragment receives
	 * nothing. This overload always sets cmdNext to false.
	 */
	private void setTypingMode(String sTypingMode, boolean bStartOver)
	{
		Utilities.SavePreferenceString("typing_mode", sTypingMode, context);
		Utilities.SavePreferenceBoolean("is_from_typing_complete", true, context);
		Utilities.SavePreferenceBoolean("cmdNext", false, context);	
		BottomNavigationController.getInstance().popFragment();
	}
	
	/**
	 * Same as the two-argument overload, except that cmdNext takes the value given.
	 */
	private void setTypingMode(String sTypingMode, boolean bStartOver, boolean nextButton)
	{
		Utilities.SavePreferenceString("typing_mode", sTypingMode, context);
		Utilities.SavePreferenceBoolean("cmdNext", nextButton, context);
		Utilities.SavePreferenceBoolean("is_from_typing_complete", true, context);
		BottomNavigationController.getInstance().popFragment();
	}
	
	/**
	 * The next review date arrives as an empty string when none is set. The two boolean flags mark
	 * that a review frequency change came from this screen.
	 */
	private void setReview(String sReviewFreq, String sNextReviewOn, String sMem) {

		Utilities.SavePreferenceString("set_review_freq", sReviewFreq, context);
		Utilities.SavePreferenceString("set_next_review_on", sNextReviewOn, context);
		Utilities.SavePreferenceString("set_memorized", sMem, context);
		Utilities.SavePreferenceBoolean("is_review_freq_changed", true, context);
		Utilities.SavePreferenceBoolean("is_from_typing_complete", true, context);
	}

    private DbHandlerTask<String> taskStats;

    @Override
    public String doInBackGround() {
        return ScriptureBrain.getInstance(getActivity()).loadUserRank();
    }

    @Override
    public void onResultReceived(String result) {
        // Uses the same layout as the unlicensed text, with the loaded rank in place of the
        // upgrade message.
        tvStats.setText(getString(R.string.level) + " " + Integer.toString(iUserLevel) + " | " + getString(R.string.typing_rank_upgrade) + " " + result);
    }
}
