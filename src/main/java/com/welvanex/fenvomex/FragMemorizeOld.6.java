package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.welvanex.DbHandlerTask;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVerseStat;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;
import java.util.HashMap;
import java.util.Random;

@SuppressWarnings("deprecation")
public class FragMemorizeOld extends STFragment implements DbHandlerTask.CallBacks<Void> {
	private EditText txtInput;
	private ToggleButton tbPlayReference;

	public FragmentActivity context;
	public Recordset rsCollectionVerses;
	public String sVerseGuid;
	public String sMode;
	public int iCurrentBucket;
	public int _verseIndex;
	public String sVerseReference;
	public boolean bRandomize = false;
	private int[] aiRandomVerseIndices;
	private String sCollectionGuid;
	public boolean bChoosingTypingModeForReview = false;
	public boolean bShowingModalFragment = false;
	private HashMap<Character, String> hmKeyMappings;
	private boolean mIsModeSelected;
	private boolean bFirstLetterOnly;
	private boolean bReviewBucketAdvance = false;
	int iPointsGiven = 0;
	private boolean bVerseLoaded = false;
	private boolean bCombineVerses;
	private int iStartingVerseIndex;

	public void selectTypingMode() {
		StopPlayback();
		FragTypingMode fragTypingMode = new FragTypingMode();
		Bundle bundle = new Bundle();
		bundle.putString("sVerseGuid", this.sVerseGuid);
		bundle.putString("sVerseReference", this.sVerseReference);
		fragTypingMode.setArguments(bundle);
		this.bShowingModalFragment = true;
		this.getActivity().invalidateOptionsMenu();
		// sMode must not be null here. An empty mode uses a plain transaction, and any other value
		// uses transactFromTop.
		if (sMode.equals("")) {
			Utilities.transact(context, fragTypingMode, "FragTypingMode", false);
		} else {
			Utilities.transactFromTop(context, fragTypingMode, "FragTypingMode", false);
		}
	}

	/**
	 * Records one attempt on the current verse and returns a code: -1 if just mastered, 1 if a
	 * failure for this verse was logged in the last 6 hours, 2 if the bucket moved, 3 if
	 * getNextBucket left it unchanged, 4 if MaxBucket is "-1", and 0 for an extra review.
	 */
	private int incrementAndSyncCurrentVerse(boolean bVerseMemorized, int iPercentCorrect) {
		MemoryVerse objMemoryVerse = new MemoryVerse(context, this.rsCollectionVerses.getRow(getVerseIndex()).getData("MemoryVerseGuid"));
		MemoryVerseStat objMemoryVerseStat = new MemoryVerseStat(context);
		int sNewBucket = 0;
		objMemoryVerseStat.MemoryVerseGuid = sVerseGuid;
		objMemoryVerseStat.pctAccuracy = Integer.toString(iPercentCorrect);
		// "Type" maps to "0", "Memorize" to "1", and any other mode, including "", to "2".
		objMemoryVerseStat.TypingMode = sMode.equals("Type") ? "0" : (sMode.equals("Memorize") ? "1" : "2");
		objMemoryVerseStat.Success = "1";
		objMemoryVerseStat.ExtraReview = "0";
		// Inclusive range, so verses 16 to 18 give 3.
		final int iVerseCount = Integer.parseInt(objMemoryVerse.RefVerseEnd.toString()) - Integer.parseInt(objMemoryVerse.RefVerseStart.toString()) + 1;
		final int iVerseCharacters = objMemoryVerse.VerseText.length();
		int iAvgWordCount = iVerseCharacters / 5;
		// With 3 verses and 40 characters, 40 / 5 = 8 is not below 3, so the weight is 3. With 10
		// characters, 2 is below 3, so the weight is 1.
		int iVerseWeight = iAvgWordCount < iVerseCount ? 1 : iVerseCount; // short passages fall back to a weight of 1
		boolean bIncrementNext = true;

		// Counts as a real attempt on the first success, at least an hour after the last one, or
		// once the review date has passed. Anything else falls to the extra review branch at the
		// bottom.
		if (objMemoryVerse.SuccessCount.equals("") || objMemoryVerse.SuccessCount.equals("0") || Utilities.hoursBetween(objMemoryVerse.LastMemorizedOn.toString(), Utilities.getDateTime()) >= 1 || Utilities.compareDates(objMemoryVerse.NextReviewOn.toString(), Utilities.getDateTime()) < 0) {
			objMemoryVerse.LastMemorizedOn = Utilities.getDateTime();
			objMemoryVerse.SuccessCount = Integer.toString(objMemoryVerse.SuccessCount.equals("") || objMemoryVerse.SuccessCount.equals("0") ? 1 : Integer.parseInt(objMemoryVerse.SuccessCount.toString()) + 1);
			if (bVerseMemorized) {
				objMemoryVerse.CurrentBucket = "0";
				objMemoryVerse.MaxBucket = "0";
				objMemoryVerse.MemorizedOn = objMemoryVerse.LastMemorizedOn;
				objMemoryVerse.Memorized = "1";
				objMemoryVerseStat.Reviewing = "0";
				rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "Memorized", "1");
				// just mastered verse. Give points and certificates/rewards
				iPointsGiven += RewardsSystemMethods.givePoints(iVerseWeight * 2, context);
				// give a reward if a user has mastered enough Verses.
				int iVersesMastered = ScriptureBrain.getInstance(context).getVersesMasteredCount() + 1;
				if (iVersesMastered >= 50) {
					RewardsSystemMethods.giveBadge("Jubilee", context);
				}
				// Every threshold at or below the count is requested on each mastery, not only
				// when it is first crossed. Jubilee is outside the licence check.
				if (Utilities.isLicensed(context)) {
					if (iVersesMastered >= 5000) {
						RewardsSystemMethods.giveBadge("Quinmillennial", context);
					}
					if (iVersesMastered >= 4000) {
						RewardsSystemMethods.giveBadge("Quadrimillennial", context);
					}
					if (iVersesMastered >= 3000) {
						RewardsSystemMethods.giveBadge("Trimillennial", context);
					}
					if (iVersesMastered >= 2000) {
						RewardsSystemMethods.giveBadge("Bimillennial", context);
					}
					if (iVersesMastered >= 1000) {
						RewardsSystemMethods.giveBadge("Millennial", context);
					}
					if (iVersesMastered >= 500) {
						RewardsSystemMethods.giveBadge("Quincentennial", context);
					}
					if (iVersesMastered >= 200) {
						RewardsSystemMethods.giveBadge("Bicentennial", context);
					}
					if (iVersesMastered >= 100) {
						RewardsSystemMethods.giveBadge("Centennial", context);
					}
				}
				// The user name's single quotes are doubled so it stays inside the SQL literal.
				int iCount = Integer.parseInt(Query.SELECT("COUNT(*)").FROM("Badges a JOIN UsersXBadges b ON b.BadgeGuid = a.BadgeGuid").WHERE("Title", "Master Collector").AND("UserName", ScriptureBrain.getInstance(context).sUserName).ExecuteString(context));
				if (iCount == 0) {
					// MIN is 0 once any copied public collection other than 'Top 100 Verses' has
					// no unmastered verses. With no such collection, COALESCE gives 99, so the
					// badge is not given.
					iCount = Integer.parseInt(Query.SELECT("COALESCE(MIN(VersesNotMastered), 99) AS MinCollectionVersesMastered").FROM("( SELECT b.categoryname, (SELECT COUNT(*)      FROM          MemoryVersesXCategories c      JOIN          MemoryVerses d ON          d.deleted = 0 AND          d.Memorized = 0 AND          d.memoryverseguid = c.MemoryVerseGUID      WHERE          c.CategoryGUID = b.CategoryGUID AND          c.Deleted = 0) AS VersesNotMastered      FROM          Categories a      JOIN Categories b ON          b.UserName = '" + String.valueOf(ScriptureBrain.getInstance(context).sUserName).replace("'", "''") + "' AND          b.Deleted = 0 AND          b.SourceCategoryGUID = a.CategoryGUID      WHERE          a.Deleted = 0 AND          a.IsPublic = 1 AND          a.CategoryName <> 'Top 100 Verses' )a").ExecuteString(context));
					if (iCount == 0) {
						iPointsGiven += RewardsSystemMethods.giveBadge("Master Collector", context);
					}
				}
				iCount = Integer.parseInt(Query.SELECT("COUNT(*)").FROM("Badges a JOIN UsersXBadges b ON b.BadgeGuid = a.BadgeGuid").WHERE("Title", "Bible Scholar").AND("UserName", ScriptureBrain.getInstance(context).sUserName).ExecuteString(context));
				if (iCount == 0) {
					// Same test, limited to the user's copy of 'Top 100 Verses'.
					iCount = Integer.parseInt(Query.SELECT("COALESCE(MIN(VersesNotMastered), 99) AS MinCollectionVersesMastered").FROM("( " + "SELECT " + "   b.categoryname, " + "(SELECT " + "   COUNT(*) " + "FROM " + "   MemoryVersesXCategories c " + "JOIN " + "   MemoryVerses d ON " + "       d.deleted = 0 AND " + "       d.Memorized = 0 AND " + "       d.memoryverseguid = c.MemoryVerseGUID " + "WHERE " + "   c.CategoryGUID = b.CategoryGUID AND " + "   c.Deleted = 0 " + ") AS VersesNotMastered " + "FROM Categories a " + "JOIN " + "   Categories b ON " + "       b.UserName = '" + String.valueOf(ScriptureBrain.getInstance(context).sUserName).replace("'", "''") + "' AND " + "       b.Deleted = 0 AND " + "       b.SourceCategoryGUID = a.CategoryGUID " + "WHERE " + "   a.Deleted = 0 AND " + "   a.IsPublic = 1 AND " + "   a.CategoryName = 'Top 100 Verses') a").ExecuteString(context));
					if (iCount == 0) {
						iPointsGiven += RewardsSystemMethods.giveBadge("Bible Scholar", context);
					}
				}
				sNewBucket = -1;

			} else {
				objMemoryVerseStat.Reviewing = "1";
				Utilities.SavePreferenceBoolean("ShowAds", true, context);
				// The stat for this attempt is saved only at the end, so it is not part of this
				// count.
				int iCount = DBAccess.getInstance(context).GetRecordCount("SELECT COUNT(*) FROM MemoryVerseStats WHERE Success = 0 AND datetime(ModifiedOn) > date('now', '-6 hours') AND MemoryVerseGuid = '" + String.valueOf(sVerseGuid).replace("'", "''") + "'", true);
				// No failed attempt in the last 6 hours: advance to the next bucket
				if (iCount == 0) {
					if (!objMemoryVerse.MaxBucket.equals("-1")) {
						CharSequence sPreBucket = objMemoryVerse.CurrentBucket;
						objMemoryVerse.CurrentBucket = Utilities.getNextBucket(objMemoryVerse.CurrentBucket, context);
						iCurrentBucket = Integer.parseInt(objMemoryVerse.CurrentBucket.toString());
						// An unchanged bucket gives 3 and a move gives 2. MaxBucket advances in
						// both cases.
						if (sPreBucket.equals(objMemoryVerse.CurrentBucket)) {
							sNewBucket = 3;
						} else {
							sNewBucket = 2;
						}
						objMemoryVerse.MaxBucket = Utilities.getNextBucket(objMemoryVerse.MaxBucket, context);
						this.bReviewBucketAdvance = true;
					} else {
						sNewBucket = 4;
					}
					// A weight of 2 earns 6 points in Memorize mode and 12 in other modes. After a
					// recent failure it earns 4 and 8.
					iPointsGiven += RewardsSystemMethods.givePoints(sMode.equals("Memorize") ? iVerseWeight * 3 : iVerseWeight * 6, context);
				} else {
					sNewBucket = 1;
					iPointsGiven += RewardsSystemMethods.givePoints(sMode.equals("Memorize") ? iVerseWeight * 2 : iVerseWeight * 4, context);
				}
				// award the user for reviewing
				iPointsGiven += RewardsSystemMethods.giveBadge("Reviewer", context);
				UserReward objReward = new UserReward(context, ScriptureBrain.getInstance(context).sUserName);
				// The all-current check runs at most once per 8 hours, or when it has never been
				// recorded.
				if (objReward.STAllVersesCurrent == null || objReward.STAllVersesCurrent.toString().equals("") || Utilities.hoursBetween(objReward.STAllVersesCurrent.toString(), Utilities.getDateTime()) >= 8) {
					// Saved before the counts below are read, so they include this verse's new
					// bucket.
					objMemoryVerse.save();
					if (ScriptureBrain.getInstance(getActivity()).getVersesCurrentCount() == ScriptureBrain.getInstance(getActivity()).getVersesMasteredCount()) {
						// all verses are current: record it and reward the user
						objReward.STAllVersesCurrent = Utilities.getDateTime();
						objReward.save();

						int iEnduranceResult = 0;
						// Endurance needs at least 5 mastered verses. A zero result falls back to
						// the 25 point award and the alert.
						if (ScriptureBrain.getInstance(context).getVersesMasteredCount() >= 5) {
							iEnduranceResult = RewardsSystemMethods.giveBadge("Endurance", context);
						}
						if (iEnduranceResult > 0) {
							iPointsGiven += iEnduranceResult;
						} else {
							// award 25 points for being current
							int iCurrentPoints = 25;
							iPointsGiven += RewardsSystemMethods.givePoints(iCurrentPoints, context);
							new AlertStacked(context).setTitle(getResources().getString(R.string.memorize_review_complete_title)).setMessage(getResources().getString(R.string.memorize_review_complete_msg).replace("~placeholder1~", Integer.toString(iCurrentPoints))).setPositiveButton(getResources().getString(R.string.ok), null).show();
						}
					}
				}
			}

			// Keeps the in-memory recordset in step with the saved verse.
			rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "SuccessCount", objMemoryVerse.SuccessCount.toString());
			rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "LastMemorizedOn", objMemoryVerse.LastMemorizedOn.toString());
		} else {
			// Extra review leaves NextReviewOn alone and does not save the verse, so only the stat
			// row is written.
			bIncrementNext = false;
			objMemoryVerseStat.Reviewing = "1";
			objMemoryVerseStat.ExtraReview = "1";
			// count verse words and award points. No other rewards for Extra Review.
			iPointsGiven += RewardsSystemMethods.givePoints(iVerseWeight * 1, context);
		}
		if (bIncrementNext) {
			// A just-mastered verse is reset to bucket 0 above, so it is scheduled from bucket 0.
			objMemoryVerse.NextReviewOn = Utilities.nextReviewDateForBucket(objMemoryVerse.CurrentBucket, Utilities.getDateTime());
			objMemoryVerse.save();
		}
		objMemoryVerseStat.save();
		// check for the next review with every advancing of verse.
		ScriptureBrain.getInstance(context).setReviewNotification();

		return sNewBucket;
	}

	public void setTypingMode(String sPressedButtonValue) {
		// perform an auto-advance if a pending cmdNext flag was saved.
		if (Utilities.GetPreferenceBoolean("cmdNext", context)) {
			// Cleared before cmdNext runs, so the saved request is acted on only once.
			Utilities.SavePreferenceBoolean("cmdNext", false, context);
			cmdNext(true);
			txtInput.requestFocus();
		} else {
			mIsModeSelected = true;
			bShowingModalFragment = Utilities.GetPreferenceBoolean("show_modal_fragment", context);
			bChoosingTypingModeForReview = false;
			sMode = sPressedButtonValue;
			txtInput.requestFocus();
			Utilities.ShowKeyboard(getActivity(), txtInput);
			// restart from the starting verse when verses are combined
			if (bCombineVerses) {
				_verseIndex = iStartingVerseIndex;
			}
			loadVerse();
		}
	}

	/**
	 * Unlike setTypingMode, this stores the chosen mode in the "typing_mode" preference and never
	 * checks the pending cmdNext flag.
	 */
	public void setTypingModeLocal(String sPressedButtonValue) {
		mIsModeSelected = true;
		bChoosingTypingModeForReview = false;
		sMode = sPressedButtonValue;
		Utilities.SavePreferenceString("typing_mode", sMode, context);
		txtInput.requestFocus();
		Utilities.ShowKeyboard(getActivity(), txtInput);
		if (bCombineVerses) {
			_verseIndex = iStartingVerseIndex;
		}
		loadVerse();

	}

	public void loadFlashCards() {
		if (!Utilities.isLicensed(context)) {
			new AlertStacked(context).setTitle(getResources().getString(R.string.memorize_flash_card_upgrade_title)).setMessage(getResources().getString(R.string.memorize_flash_card_upgrade_msg)).setPositiveButton(getResources().getString(R.string.memorize_flash_card_upgrade_btn), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					bVerseLoaded = false;
					Utilities.HideKeyboard(context);
					Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
				}
			}).setNeutralButton(getResources().getString(R.string.memorize_flash_card_upgrade_no), null).setCancelable(true).show();
		} else {
			// Two fragments are popped before the flash cards are pushed.
			BottomNavigationController.getInstance().popFragment();
			BottomNavigationController.getInstance().popFragment();
			FragFlashCard fragFlashCards = new FragFlashCard();
			Bundle bundle = new Bundle();
			bundle.putInt("iVerseIndex", getVerseIndex());
			bundle.putString("collectionGuid", this.sCollectionGuid);
			fragFlashCards.setArguments(bundle);
			bVerseLoaded = false;
			Utilities.transact(context, fragFlashCards, "FragFlashCard");
		}
	}

	@SuppressWarnings("deprecation")
	public static void setKeyboardFocus(final EditText primaryTextField) {
		// Sends a synthetic touch down and up at (0, 0) after one second. The Handler binds to the
		// calling thread's Looper, so this must be called from a thread that has one.
		new Handler().postDelayed(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				float x = 0.0f;
				float y = 0.0f;
				int metaState = 0;

				MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, metaState);
				primaryTextField.dispatchTouchEvent(motionEvent);

				motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, metaState);
				primaryTextField.dispatchTouchEvent(motionEvent);
			}
		}, 1000);
	}

	public int getVerseIndex() {
		if (bRandomize) {
			// With bRandomize set, _verseIndex is a position in the shuffled order.
			// loadRandomVerseIndices must have been run for the current recordset, or this indexes
			// the wrong array or fails.
			return aiRandomVerseIndices[_verseIndex];
		} else {
			return _verseIndex;
		}
	}

	/**
	 * Each letter's value starts with the letter itself. Digits and brackets map only to
	 * themselves. The tablet table lists more letters for b, c, n, s, v, x and z.
	 */
	private void LoadKeyMappings() {
		hmKeyMappings = new HashMap<Character, String>();
		if (ScriptureBrain.getInstance(getActivity()).IsTablet()) {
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
		// Space is accepted only when whole words are typed, not in first-letter mode.
		if (!bFirstLetterOnly)
			hmKeyMappings.put(' ', " ");
	}

	// random sort algorithm.
	public void loadRandomVerseIndices() {
		boolean bNoDups;
		Random oRand = new Random();
		int iRandNum;
		aiRandomVerseIndices = new int[rsCollectionVerses.recordCount];
		// init values to -1
		for (int i = 0; i < rsCollectionVerses.recordCount; i++) {
			// -1 marks an empty slot so it never matches a real index, including 0.
			aiRandomVerseIndices[i] = -1;
		}
		// Rejection sampling fills the array with each index 0 to recordCount-1 exactly once.
		// Redraws grow as the array fills. A recordCount of 0 gives an empty array.
		for (int i = 0; i < rsCollectionVerses.recordCount; i++) {
			// get a random number
			iRandNum = oRand.nextInt(rsCollectionVerses.recordCount);
			// redraw while the number was already chosen
			do {
				bNoDups = false;
				for (int j = 0; j < rsCollectionVerses.recordCount; j++) {
					if (aiRandomVerseIndices[j] == iRandNum) {
						iRandNum = oRand.nextInt(rsCollectionVerses.recordCount);
						bNoDups = true;
						break;
					}
				}
			} while (bNoDups);
			// record the new verse
			aiRandomVerseIndices[i] = iRandNum;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Delayed 50 ms so the hide request is sent after the returning screen settles.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// hide the keyboard after returning
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideKeyboard"));
			}
		}, 50);
		// A non-null result is taken as the chosen background music, and its data string is passed
		// on as the file path.
		if (data != null) {
			context.sendBroadcast(new Intent("msg_SetBGMusic").putExtra("sPathAndFileName", data.getDataString()));
		}
	}

	/**
	 * Returns the button's "on" text when checked, otherwise "NO".
	 */
	public String playReference() {
		if (this.tbPlayReference.isChecked()) {
			return this.tbPlayReference.getTextOn().toString();
		}
		return "NO";
	}

}
