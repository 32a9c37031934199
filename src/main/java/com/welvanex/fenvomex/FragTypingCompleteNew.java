/*
 * Shows the summary screen after a typing round: accuracy, a split message, points earned,
 * progress within the current level, verse counts and a review-frequency row, with Retry and Next
 * buttons. onCreateView reads everything from the arguments bundle and the user's reward record,
 * then wires the buttons. The buttons write typing-mode flags to Preferences before popping the
 * navigation stack. Verse counts come through DbHandlerTask: doInBackGround fills two count fields
 * that onResultReceived then formats. One Handler drives a self-reposting color cycle on one
 * button, and onPause stops it along with the stats task and any open dialog.
 */
package com.welvanex.fenvomex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.fenvomex.bibleintelligence.BibleIntelligence;
import com.fenvomex.bibleintelligence.BibleIntelligenceHelper;

 public class FragTypingCompleteNew extends STFragment implements DbHandlerTask.CallBacks<String>, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = FragTypingCompleteNew.class.getSimpleName();

	private boolean bListenForBucketChanges = true;
	/**
	 * Chooses the Next button's target when neither exit nor continue is set: 1 is Type, 2 is
	 * Memorize, 3 is Master, and any other value makes Next do nothing.
	 */
	private int iSelectedTypingMode;
	private String sVerseGuid;
    private int iLastSelectedIndex=0;
    private Dialog dlgReviewFrequency;
    private int iFlashTypingMode;
    private boolean bContinueAdvancesVerse;
    private boolean bFlashNextButton;
	private boolean bNextButtonExits;
	private FragmentActivity context;
	private MemoryVerse memoryVerse;
	private TextView txtReviewSelected;
	private TextView tvStats;
	private DbHandlerTask<String> taskStats;
	private int iUserLevel;
	private int masteredVerses;
	private int currentVerses;
	/**
	 * Shared by animateImageView and cycleColors, so clearing its callbacks ends the color cycle;
	 * it is created in onCreateView before either of them runs.
	 */
	private Handler mHandler;
	private Button bibleIntelligenceButton;


	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity is kept in a field because the click handlers, the background stats call
		// and the dialogs all need it later.
		context = getActivity();
		// Without this the fragment's onCreateOptionsMenu is not called and the share item never
		// appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each of these three steps leaves nothing tied to the paused screen: the dialog is
		// closed, the stats load is cancelled and the pending color-cycle posts are dropped.
		if(dlgReviewFrequency!=null && dlgReviewFrequency.isShowing()) {
			dlgReviewFrequency.dismiss();
		}
		if(taskStats != null) {
			taskStats.cancel(true);
		}
		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}
	
	
	
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Show Bible Intelligence button if enabled
		updateBibleIntelligenceVisibility();
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//load view
		final View vFragTypingComplete = inflater.inflate(R.layout.frag_typing_complete_new, container, false);

		
		//use value passed in from caller to set the title
		Bundle bundle = this.getArguments();
		if (null != bundle)
		{
			String title = bundle.getString("title");	
			setTitle(title);
		}
		
		//set vars
		sVerseGuid = getArguments().getString("verseGuid");
		iSelectedTypingMode = getArguments().getInt("iSelectedTypingMode");
		iFlashTypingMode = getArguments().getInt("iFlashTypingMode");
		bContinueAdvancesVerse = getArguments().getBoolean("bContinueAdvancesVerse");
		bFlashNextButton = getArguments().getBoolean("bFlashNextButton");
		bNextButtonExits = getArguments().getBoolean("bNextButtonExits");
		String sHighlightButton = getArguments().getString("highlightButton");

		// Find Rank
		UserReward UR = new UserReward(context, ScriptureBrain.getInstance(context).sUserName);
		// STLevel must hold a numeric string, because a non-numeric level throws
		// NumberFormatException here and the view is not built.
		iUserLevel = Integer.parseInt(UR.STLevel.toString());
		//Set Accuracy
		TextView tvAccuracy = (TextView) vFragTypingComplete.findViewById(R.id.tvAccuracy);
		String sAccuracy = getArguments().getString("accuracy");
		tvAccuracy.setText(sAccuracy);

		// Set Main Message
		TextView tvMessage = (TextView) vFragTypingComplete.findViewById(R.id.tvMessage);
		TextView tvMessageSecondary = (TextView) vFragTypingComplete.findViewById(R.id.tvMessageSecondary);
		String sMessage = getArguments().getString("message");
		try{
			// The message is split just after the first '!'; for "Great job! Keep going." the main
			// line is "Great job!" and the secondary line is " Keep going.". With no '!' indexOf
			// gives -1, so iPoint is 0 and the whole message goes to the secondary line. A null
			// message throws and is only printed.
			int iPoint = sMessage.indexOf('!') + 1;
			tvMessage.setText(sMessage.substring(0, iPoint));
			tvMessageSecondary.setText(sMessage.substring(iPoint));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		// Set Points Earned
		int iPointsEarned = getArguments().getInt("pointsGiven");
		TextView tvPoints = (TextView) vFragTypingComplete.findViewById(R.id.tvPoints);

		if(iPointsEarned <1){
			//Hide points when none were earned
			tvPoints.setVisibility(View.GONE);

		} else {

			tvPoints.setText("+ " + iPointsEarned + " " + getString(R.string.typing_points_one));
		}


		//Level Progress Bar ======================================================================
		ProgressBar pblevelprogress = (ProgressBar) vFragTypingComplete.findViewById(R.id.pblevelprogress);
		// STPoints already includes this round's points, so subtracting iPointsEarned below gives
		// the position before the round.
		int iPointMinusEarned = Integer.parseInt(UR.STPoints.toString());
		int iLevelBaseRange = RewardsSystemMethods.pointsToLevelUp(iUserLevel);
		int iNextLevelRange = RewardsSystemMethods.pointsToLevelUp(iUserLevel+1);
		// The range is a float so the divisions below are not integer divisions, which would
		// truncate every fraction under one to zero.
		float fLevelRange = iNextLevelRange - iLevelBaseRange;

		// Example: with a level base of 100, a next level of 200, 150 points and 20 earned, total
		// is (50/100)*100 = 50 and orig is (30/100)*100 = 30. The bar then shows 30 in the
		// foreground and the 20-point gain up to 50 in the secondary color.
		int total = (int)(((iPointMinusEarned - iLevelBaseRange)/fLevelRange)*100);
		int orig = (int)(((iPointMinusEarned - iPointsEarned - iLevelBaseRange)/fLevelRange)*100);

		pblevelprogress.setSecondaryProgress(total);   // background color shows total
		pblevelprogress.setProgress(orig);       // foreground color shows orig
		pblevelprogress.setSecondaryProgress(total);

		// Set Level and Points
		TextView tvLvlPoints = (TextView) vFragTypingComplete.findViewById(R.id.tvLvlPoints);
		tvLvlPoints.setText(getString(R.string.level)
				.concat(" ")
				.concat(Integer.toString(iUserLevel))
				.concat("   ")
				.concat(UR.STPoints.toString())
				.concat(" ")
				.concat(getString(R.string.pts)));
		
		TextView tvPointsCurrentLevel = (TextView) vFragTypingComplete.findViewById(R.id.tvPointsCurrentLevel);
		tvPointsCurrentLevel.setText(Integer.toString(iLevelBaseRange));

		TextView tvPointsNextLevel = (TextView) vFragTypingComplete.findViewById(R.id.tvPointsNextLevel);
		tvPointsNextLevel.setText(Integer.toString(iNextLevelRange));

		TextView tvLevel = (TextView) vFragTypingComplete.findViewById(R.id.tvLevel);
		tvLevel.setText(getString(R.string.level)
				.concat(" ")
				.concat(UR.STLevel.toString()));
		
		//Stats
		tvStats = (TextView) vFragTypingComplete.findViewById(R.id.tvStats);
		// The task calls doInBackGround and then onResultReceived on this fragment; the reference
		// is kept so onPause can cancel it.
		taskStats = new DbHandlerTask<String>(this);	
		taskStats.execute();

		final ImageView cmdRetry = (ImageView) vFragTypingComplete.findViewById(R.id.cmdRetry);

		final ImageView cmdNext = (ImageView) vFragTypingComplete.findViewById(R.id.cmdNext);

		// Posting defers the sizing until the view has been laid out, because getBottom and getTop
		// return 0 before layout.
		vFragTypingComplete.post(new Runnable() {
			@Override
			public void run() {
				calculateAndApplyButtonSizes(vFragTypingComplete, cmdRetry, cmdNext);
			}
		});
		
		//set event handlers
		cmdRetry.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Retry reuses the saved typing_mode, so the next round runs in the same mode as
				// this one.
				switch (Preferences.getString("typing_mode")) {
					default:
						setTypingMode(Preferences.getString("typing_mode"), false);
				}
		    }
		});
		
		cmdNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The branches are checked in order, so bNextButtonExits overrides
				// bContinueAdvancesVerse, which in turn overrides iSelectedTypingMode. The exit
				// branch pops two fragments instead of one.
				if (bNextButtonExits)
				{
					BottomNavigationController.getInstance().popFragments(2);
				}
				else if (bContinueAdvancesVerse)
					setTypingMode("Type", false, true);
				else if (iSelectedTypingMode == 1)
                    setTypingMode("Type", false);
				else if (iSelectedTypingMode == 2)
                    setTypingMode("Memorize", false);
				else if (iSelectedTypingMode == 3)
			        setTypingMode("Master", false);
            }
		});
		
		//get the current verse
		if (sVerseGuid == null) sVerseGuid = "";
		String sCurrentVerse = sVerseGuid;
		memoryVerse = new MemoryVerse(context, sCurrentVerse);

		SwitchCompat mReviewSwitch = (SwitchCompat) vFragTypingComplete.findViewById(R.id.switch_review);
		if (memoryVerse.MaxBucket!=null){
				// A MaxBucket of "-1" is the locked marker, the same value onCheckedChanged and
				// optionSelected write when locking.
				mReviewSwitch.setChecked(memoryVerse.MaxBucket.equals("-1"));
			}
			
		// The listener is attached after the initial setChecked, so showing the stored state does
		// not trigger a save.
		mReviewSwitch.setOnCheckedChangeListener(this);

		txtReviewSelected = (TextView) vFragTypingComplete.findViewById(R.id.txt_switch_label);
		txtReviewSelected.setText(getString(R.string.review_daily));
		txtReviewSelected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the period picker in R.id.container, seeded with the friendly name of the
				// current bucket. Its back-stack entry lets Back close the picker alone.
				getChildFragmentManager().beginTransaction()
				.add(R.id.container, SelectReviewPeriodFragment.newInstance(
					Utilities.bucketToFriendlyString(Integer.valueOf(memoryVerse.CurrentBucket.toString()),context)))
				.addToBackStack("review_select")
				.commit();
			}
		});

		TextView txt_Locked = (TextView) vFragTypingComplete.findViewById(R.id.txt_Locked);
		ImageView img_arrow = (ImageView) vFragTypingComplete.findViewById(R.id.img_arrow);

		// The review row appears only for memorized verses ("1"), and its label then shows the
		// verse's current bucket instead of the daily default set above.
		if(memoryVerse.Memorized.equals("1")) {
			txtReviewSelected.setText(Utilities.bucketToFriendlyString(Integer.parseInt(memoryVerse.CurrentBucket.toString()),context));
			showReviewRow(mReviewSwitch,txtReviewSelected,txt_Locked,img_arrow);
		} else {
			hideReviewRow(mReviewSwitch,txtReviewSelected,txt_Locked,img_arrow);
		}

		// Setup Bible Intelligence button
		setupBibleIntelligenceButton(vFragTypingComplete);

		mHandler = new Handler();
		// Exactly one button pulses: Next (tag 1) when flashing is requested, otherwise Retry (tag
		// 2).
		if(bFlashNextButton) {
			animateImageView(cmdNext, 1);
		} else {
			animateImageView(cmdRetry, 2);
		}

		return vFragTypingComplete;
	}
	
	
	
	/**
	 * Setup Bible Intelligence button
	 */
	private void setupBibleIntelligenceButton(View view) {
		bibleIntelligenceButton = view.findViewById(R.id.bibleIntelligenceButton);

		// A layout without this button leaves the field null, and
		// updateBibleIntelligenceVisibility then returns at once.
		if (bibleIntelligenceButton != null) {
			bibleIntelligenceButton.setOnClickListener(v -> showBibleIntelligence());
			updateBibleIntelligenceVisibility();
		}
	}

	/**
	 * Update Bible Intelligence button visibility
	 */
	private void updateBibleIntelligenceVisibility() {
		if (bibleIntelligenceButton == null) {
			return;
		}

		try {
			// Visibility, enabled state and alpha all follow one flag, so a disabled feature or a
			// missing verse hides and disables the button together.
			boolean isVisible = BibleIntelligence.isEnabled() && memoryVerse != null;
			bibleIntelligenceButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			bibleIntelligenceButton.setEnabled(isVisible);
			bibleIntelligenceButton.setAlpha(isVisible ? 1.0f : 0.5f);
		} catch (Exception e) {
			Log.e(TAG, "Error updating Bible Intelligence visibility", e);
		}
	}

	/**
	 * Show Bible Intelligence overlay
	 */
	private void showBibleIntelligence() {
		// The same conditions as the visibility check are re-tested, because the feature can be
		// turned off after the button was shown.
		if (!BibleIntelligence.isEnabled() || memoryVerse == null) {
			return;
		}

		try {
			String verseReference = Utilities.getVerseReference(memoryVerse);
			if (verseReference == null || verseReference.isEmpty()) {
				return;
			}

			// TextUtils.isEmpty treats null and "" alike, so either one falls back to "KJV".
			String translation = TextUtils.isEmpty(Versification.getInstance().getCurrentBibleTranslationId()) ?
					"KJV" : Versification.getInstance().getCurrentBibleTranslationId();

			BibleIntelligenceHelper.showBibleIntelligence(
					getActivity(),
					null,
					null,
					null,
					verseReference,
					translation
			);
		} catch (Exception e) {
			Log.e(TAG, "Error showing Bible Intelligence", e);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
			// Item id 1 is the value that onOptionsItemSelected matches to start sharing.
			MenuItem independentItem = menu.add(0, 1, 0, R.string.typing_share);
			independentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 1){
			// Share selected
			MemoryVerse memoryVerse = new MemoryVerse(context, sVerseGuid);
			Utilities.shareVerse(sVerseGuid, Utilities.getVerseReference(memoryVerse), memoryVerse.VerseText.toString(),context);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When state is being restored the keyboard is hidden after a 250 ms delay; on a first
		// creation it is hidden at once.
		if(savedInstanceState!=null){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Utilities.HideKeyboard(context);
				}
			},250);
		} else {
			Utilities.HideKeyboard(context);
		}

	}

	 //***************************************************************************	 
	 //* set typing mode
	 //***************************************************************************
	 private void setTypingMode(final String sTypingMode, final boolean bAdvancesVerse)
	 {
				// Preferences are written before the pop, so they are already stored when the
				// previous screen comes back. cmdNext is reset to false so a retry or a mode
				// change is not read as a continue.
				Preferences.putString("typing_mode", sTypingMode);	
				Preferences.putBoolean("is_from_typing_complete", true);
				Preferences.putBoolean("cmdNext", false);
				BottomNavigationController.getInstance().popFragment();
	 }

	//***************************************************************************
	//* set typing mode, stores whether the next command was clicked *************
	//***************************************************************************
	private void setTypingMode(final String sTypingMode, final boolean bAdvancesVerse, final boolean bNextComnadClicked) {
		// typing_mode is left unchanged here, so continuing keeps the mode that was used last.
		Preferences.putBoolean("cmdNext", bNextComnadClicked);
		Preferences.putBoolean("is_from_typing_complete", true);
		BottomNavigationController.getInstance().popFragment();
	}

	 //***************************************************************************	 
	 //* store settings so that verse goes into proper review cycle
	 //***************************************************************************	 
	 private void setReview(String sBucket, String sNextReview, String sMemorized)
	 {
		 // These five keys record a chosen review bucket, its next date and the memorized flag,
		 // marked as a change that came from this screen.
		 Preferences.putString("set_review_freq",sBucket);
		 Preferences.putString("set_next_review_on",sNextReview);
		 Preferences.putString("set_memorized",sMemorized);
		 Preferences.putBoolean("is_review_freq_changed", true);
		 Preferences.putBoolean("is_from_typing_complete", true);
	 }
	 
	    //Show review row
	    private void showReviewRow(SwitchCompat switchCompat, TextView txt, TextView txtLocked, ImageView img){
	    	// All four views of the row change together so the switch, its label, the lock text
	    	// and the arrow never show separately.
	    	switchCompat.setVisibility(View.VISIBLE);
			txt.setVisibility(View.VISIBLE);
			txtLocked.setVisibility(View.VISIBLE);
			img.setVisibility(View.VISIBLE);
		}

	    private void hideReviewRow(SwitchCompat switchCompat, TextView txt, TextView txtLocked, ImageView img){
			switchCompat.setVisibility(View.GONE);
			txt.setVisibility(View.GONE);
			txtLocked.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
		}

	@Override
	public String doInBackGround() {
		// The two counts are stored in fields and read later in onResultReceived; the rank string
		// this method returns is not used there.
		masteredVerses = ScriptureBrain.getInstance(context).getVersesMasteredCount();
		currentVerses = ScriptureBrain.getInstance(context).getVersesCurrentCount();
		return ScriptureBrain.getInstance(getActivity()).loadUserRank();
	}

	@Override
	public void onResultReceived(String result) {
		String sDue = getString(R.string.due);
		String sVerses = getString(R.string.verses);
		String sCurrent = getString(R.string.current);
		// Example: with 10 mastered and 4 current, the text reads "6", the verses and due strings,
		// "| 4" and the current string.
		tvStats.setText(String.valueOf(masteredVerses-currentVerses).concat(" ")
				.concat(sVerses).concat(" ")
				.concat(sDue).concat(" ")
				.concat("| ")
				.concat(String.valueOf(currentVerses))
				.concat(" ").concat(sCurrent));
	}

	//Color Cycle animation

	int tagColorIndex =0;

	/**
	 * Side by side button size calculation:
	 * Uses a proportional approach based on available space.
	 * Ensures buttons are square and scale proportionally across different orientations.
	 */
	private void calculateAndApplyButtonSizes(View rootView, ImageView retryButton, ImageView nextButton) {
		// Get the container that holds the buttons
		ViewGroup buttonContainer = null;
		if (rootView.findViewById(R.id.progress_layout).getParent() instanceof ViewGroup) {
			buttonContainer = (ViewGroup) rootView.findViewById(R.id.progress_layout).getParent();
		}

		// Use percentage of available space approach
		// Get the actual positions of layout elements
		View progressLayout = rootView.findViewById(R.id.progress_layout);
		View switchReview = rootView.findViewById(R.id.switch_review);

		if (progressLayout == null || switchReview == null) {
			return;
		}

		int progressBottom = progressLayout.getBottom();
		int switchTop = switchReview.getTop();

		// Available space for buttons (what's left between progress bar and switch)
		int availableSpace = switchTop - progressBottom;

		// Target: Use 60% of available space for buttons
		int targetSize = (int) (availableSpace * 0.6f);

		// Maximum size depends on orientation
		float density = getResources().getDisplayMetrics().density;
		int maxSizeBasedOnScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? (int) (50 * density)
				: (int) (75 * density);

		// Use the smaller of: available space calculation OR orientation-based max
		int buttonSize = Math.min(targetSize, maxSizeBasedOnScreen);

		// Ensure minimum usable size (44dp)
		int minSize = (int) (44 * density);
		// Example: a 200 px gap at density 2 in portrait gives a target of 120, a cap of 150 and a
		// floor of 88, so the result is 120. A gap that is negative or small is raised to the 44
		// dp floor.
		buttonSize = Math.max(buttonSize, minSize);

		// Apply size to buttons
		ViewGroup.LayoutParams retryParams = retryButton.getLayoutParams();
		ViewGroup.LayoutParams nextParams = nextButton.getLayoutParams();

		// Both buttons get the same square size, or neither changes when a view has no layout
		// params.
		if (retryParams != null && nextParams != null) {
			retryParams.width = buttonSize;
			retryParams.height = buttonSize;
			nextParams.width = buttonSize;
			nextParams.height = buttonSize;

			retryButton.setLayoutParams(retryParams);
			nextButton.setLayoutParams(nextParams);
		}
	}

	// Toggles the button image between red and grey every 500ms
	private void cycleColors (final ImageView imageView, final int tag) {
			// 1 selects the red image and 0 the grey one, so each call swaps the color.
			if(tagColorIndex ==0){
				tagColorIndex++;
			} else {
				tagColorIndex--;
			}

		 if (tag ==1){
				imageView.setImageResource(tagColorIndex ==1
						? R.drawable.ic_circle_continue_red
						: R.drawable.ic_circle_continue_grey);
			} else {
				imageView.setImageResource(tagColorIndex ==1
						? R.drawable.ic_circle_retry_red
						: R.drawable.ic_circle_retry_grey);
			}
		// Each call posts the next one, so the cycle goes on until the Handler's callbacks are
		// removed in onPause or by animateImageView.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cycleColors(imageView, tag);
			}
		},500);
	}

	private void animateImageView(final ImageView imageView, final int tag ){
		// Clearing pending posts first keeps a single cycle running, so two chains never toggle
		// the shared tagColorIndex.
		if(mHandler!=null) mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cycleColors(imageView, tag);
			}
		},500);
	}

	 public void optionSelected(int iSelected)
	    {
		    //Check to see if they're an upgraded user. If so just put the verse in and move on
		    if (Utilities.isLicensed(context)) {
				// The picker index is turned into a bucket, and the next review date is counted
				// from now. These edits reach storage only when a button of the dialog below calls
				// save.
				memoryVerse.CurrentBucket = String.valueOf(Utilities.indexToBucket(iSelected));
				txtReviewSelected.setText(Utilities.bucketToFriendlyString(Integer.valueOf(memoryVerse.CurrentBucket.toString()), context));
				memoryVerse.NextReviewOn = Utilities.nextReviewDateForBucket(memoryVerse.CurrentBucket, Utilities.getDateTime());
				// Ask whether to lock the verse at the selected review frequency
				new AlertStacked(context)
						.setTitle(R.string.utilities_lock)
						.setMessage(R.string.utilities_lock_msg)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Yes locks the verse at this frequency with the "-1" marker. No
								// caps it at the chosen bucket. Both save and then pop the screen.
								memoryVerse.MaxBucket = "-1";
								memoryVerse.save();
								BottomNavigationController.getInstance().popFragment();
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								memoryVerse.MaxBucket = (memoryVerse.CurrentBucket);
								memoryVerse.save();
								BottomNavigationController.getInstance().popFragment();
							}
						})
						.show();
			} else {
				new AlertStacked(context)
						.setTitle(R.string.utilities_upgrade)
						.setMessage(R.string.utilities_upgrade_msg_type_complete)
						.setPositiveButton(R.string.utilities_upgrade_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes the period picker that was added to R.id.container, so
								// the prompt also closes it.
								getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().findFragmentById(R.id.container)).commit();
							}
						})
						.setPositiveButton(R.string.utilities_upgrade_btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().findFragmentById(R.id.container)).commit();
								BottomNavigationController.getInstance().pushFragment(new FragSubscriptionUpgrade());
							}
						})
						.show();
			}
			}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			// The switch saves at once on every toggle: on, the verse is locked with "-1"; off,
			// MaxBucket falls back to the current bucket.
			if (b){
				memoryVerse.MaxBucket = ("-1");
				memoryVerse.save();
			} else {
				memoryVerse.MaxBucket = (memoryVerse.CurrentBucket);
				memoryVerse.save();
			}
	}
		}
