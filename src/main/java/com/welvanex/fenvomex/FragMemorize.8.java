package com.welvanex.fenvomex;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVerseStat;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.step_view.StepClickListener;

/**
 * Implements click handling, DbHandlerTask callbacks and step clicks for typing through a
 * collection's verses.
 */
public class FragMemorize extends STFragment implements View.OnClickListener,
        DbHandlerTask.CallBacks<Void>, StepClickListener {
    private boolean bVerseLoaded = false;
    private boolean bRecording = false;

    /**
     * This is the position in the view. getVerseIndex maps it through aiRandomVerseIndices when
     * bRandomize is set.
     */
    private int _verseIndex;

    private FragmentActivity context;
    private String sCollectionGuid;
    private Recordset rsCollectionVerses;
    private boolean bCombineVerses;
    private boolean bFirstLetterOnly;
    private boolean bRandomize = false;
    private int[] aiRandomVerseIndices;
    private String sVerseGuid;
    private String sMode;
    private EditText txtInput;
    private TextView tvOriginal;
    private boolean bShowingModalFragment = false;

    private boolean bReviewBucketAdvance = false;
    private boolean mIsVerseMatched;
    private boolean mIsModeSelected;
    /**
     * Going back from here wraps to the last record. Mode changes in combined mode also reset to
     * this index.
     */
    private int iStartingVerseIndex;
    private SpannableStringBuilder ssbOriginalText;
    private SpannableStringBuilder ssbCompletedText = null;
    private int iWordIndex;
    private int iCharacterPosition;
    private int iCurrentChar;
    private int iPointsGiven = 0;
    private int iCurrentBucket;

    // Voice recording
    private MediaRecorder mRecorder;
    private Handler mRecColorHandler; // Handler for mic color updates

    /**
     * Undoes the current verse's typing, or in combined mode steps back into the previous verse,
     * then reloads.
     */
    private void cmdPrevious() {
        int maxVerseLength = 0;
        int containerLength = 0;
        if (bCombineVerses) {
            if (((bFirstLetterOnly && iWordIndex > 0) || (!bFirstLetterOnly && iCurrentChar > 0))) {
                RelativeSizeSpan[] spans = ssbOriginalText.getSpans(0, ssbCompletedText.length(), RelativeSizeSpan.class);
                maxVerseLength = ssbOriginalText.getSpanStart(spans[spans.length - 1]);
                // In combined mode the completed text is cut back to where the last verse's
                // RelativeSizeSpan starts. For any verse but the starting one, the cut begins one
                // character earlier. Example: if that span starts at 40 and this is not the
                // starting verse, characters from 39 to the end are deleted.
                containerLength = maxVerseLength - (_verseIndex == iStartingVerseIndex ? 0 : 1);
                maxVerseLength = ssbCompletedText.length();
                ssbCompletedText.delete(containerLength, maxVerseLength);

                iCharacterPosition = ssbCompletedText.length();
                // This offsets the decrement below, so the same verse reloads and only its typed
                // text is undone.
                _verseIndex++;
                splitSpansFromRange(containerLength, maxVerseLength, ssbOriginalText);

                // The removed range is recoloured transparent in the original text so it shows as
                // untyped again.
                ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), containerLength, maxVerseLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvOriginal.setText(ssbOriginalText);
            } else if (_verseIndex != iStartingVerseIndex) {
                RelativeSizeSpan[] spans = ssbOriginalText.getSpans(0, ssbCompletedText.length(), RelativeSizeSpan.class);
                maxVerseLength = ssbOriginalText.getSpanStart(spans[spans.length - 1]);
                // Here the current verse is still empty, so the previous verse's text is removed.
                // The index is then decremented below, which moves back one verse.
                containerLength = maxVerseLength - (_verseIndex - 1 == iStartingVerseIndex ? 0 : 1);
                maxVerseLength = ssbCompletedText.length();
                ssbCompletedText.delete(containerLength, maxVerseLength);

                iCharacterPosition = ssbCompletedText.length();
                splitSpansFromRange(containerLength, maxVerseLength, ssbOriginalText);

                ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), containerLength, maxVerseLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvOriginal.setText(ssbOriginalText);
            } else {
                // In starting verse and already at beginning, nothing to undo
                return;
            }
        }

        _verseIndex--;
        // Going back past the starting verse wraps to the last record. With randomization on, a
        // new shuffle is drawn for the new pass.
        if (_verseIndex < iStartingVerseIndex) {
            // Wrap around to the end of the verse list
            _verseIndex = rsCollectionVerses.recordCount.intValue() - 1;
            if (bRandomize) {
                loadRandomVerseIndices();
            }
        }

        loadVerse(false);
    }

    /**
     * Advances progress for the currently-loaded verse and syncs the
     * derived state (memorized flag, reviewing flag, bucket, SuccessCount,
     * dates, notifications), awarding points and badges on the way.
     *
     * @return -1 when the verse was mastered, 0 for an extra review, 1 for a review after a
     * recent failure, 2 when the bucket advanced, 3 when the bucket stayed the same,
     * 4 when the verse is already at the max bucket
     */
    private int incrementAndSyncCurrentVerse(boolean bMarkMemorized, int percentMatched) {
        MemoryVerse currentVerse = new MemoryVerse(context, rsCollectionVerses.getRow(getVerseIndex()).getData("MemoryVerseGuid"));
        MemoryVerseStat stat = new MemoryVerseStat(context);
        stat.MemoryVerseGuid = sVerseGuid;
        stat.pctAccuracy = Integer.toString(percentMatched);
        // Maps "Type" to 0, "Memorize" to 1 and any other mode to 2. sMode must be set before this
        // runs.
        stat.TypingMode = sMode.equals("Type") ? "0" : (sMode.equals("Memorize") ? "1" : "2");
        stat.Success = "1";
        stat.ExtraReview = "0";

        // Retain currentVerse status on extra reviews, but still give points
        int iTotalVerseChars = Integer.parseInt(currentVerse.RefVerseEnd.toString()) - Integer.parseInt(currentVerse.RefVerseStart.toString()) + 1;
        // This is a fifth of the verse text's character count.
        int iAverageVerseLength = currentVerse.VerseText.length() / 5;
        // Points scale with the verse count unless the text is short for it. Example: 120
        // characters over 5 verses gives 24, which is at least 5, so the minimum is 5. 20
        // characters over 5 verses gives 4, so the minimum is 1.
        int iMinimumPoints = iAverageVerseLength < iTotalVerseChars ? 1 : iTotalVerseChars;
        int currentMemStatus = 0;
        boolean bSaveNextReviewOn = true;

        // Check if this is the first time the verse is reviewed in a new sequence only
        if (currentVerse.SuccessCount.equals("") || currentVerse.SuccessCount.equals("0") || Utilities.hoursBetween(currentVerse.LastMemorizedOn.toString(), Utilities.getDateTime()) >= 1 || Utilities.compareDates(currentVerse.NextReviewOn.toString(), Utilities.getDateTime()) < 0) {
            // Update currentVerse data
            currentVerse.LastMemorizedOn = Utilities.getDateTime();
            // An empty or "0" count restarts at 1, otherwise it is incremented. A non-numeric
            // value makes parseInt throw.
            currentVerse.SuccessCount = Integer.toString(currentVerse.SuccessCount.equals("") || currentVerse.SuccessCount.equals("0") ? 1 : Integer.parseInt(currentVerse.SuccessCount.toString()) + 1);

            if (bMarkMemorized) {
                currentVerse.CurrentBucket = "0";
                currentVerse.MaxBucket = "0";
                currentVerse.MemorizedOn = currentVerse.LastMemorizedOn;
                currentVerse.Memorized = "1";

                stat.Reviewing = "0";
                currentMemStatus = -1;

                // Update dataset with verse mastered status
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "Memorized", "1");

                // Give points for mastery
                iPointsGiven += RewardsSystemMethods.givePoints(iMinimumPoints * 2, context);

                // Jubilee at 50 verses
                int iTotalUserVersesMastered = ScriptureBrain.getInstance(context).getVersesMasteredCount() + 1; // +1 because this isn't known by brain until saved
                if (iTotalUserVersesMastered >= 50) {
                    RewardsSystemMethods.giveBadge("Jubilee", context);
                }

                // Only licensed users get the millennial series badges
                if (Utilities.isLicensed(context)) {
                    // Millennial series at 100, 200, 500, 1000, 2000, 3000, 4000, and 5000 verses
                    if (iTotalUserVersesMastered >= 5000) {
                        RewardsSystemMethods.giveBadge("Quinmillennial", context);
                    }
                    if (iTotalUserVersesMastered >= 4000) {
                        RewardsSystemMethods.giveBadge("Quadrimillennial", context);
                    }
                    if (iTotalUserVersesMastered >= 3000) {
                        RewardsSystemMethods.giveBadge("Trimillennial", context);
                    }
                    if (iTotalUserVersesMastered >= 2000) {
                        RewardsSystemMethods.giveBadge("Bimillennial", context);
                    }
                    if (iTotalUserVersesMastered >= 1000) {
                        RewardsSystemMethods.giveBadge("Millennial", context);
                    }
                    if (iTotalUserVersesMastered >= 500) {
                        RewardsSystemMethods.giveBadge("Quincentennial", context);
                    }
                    if (iTotalUserVersesMastered >= 200) {
                        RewardsSystemMethods.giveBadge("Bicentennial", context);
                    }
                    if (iTotalUserVersesMastered >= 100) {
                        RewardsSystemMethods.giveBadge("Centennial", context);
                    }
                }

                // Master Collector at 100% of any one category
                if (Integer.parseInt(Query.SELECT("COUNT(*)").FROM("Badges a JOIN UsersXBadges b ON b.BadgeGuid = a.BadgeGuid").WHERE("Title", "Master Collector").AND("UserName", ScriptureBrain.getInstance(context).sUserName).ExecuteString(context)) == 0) {
                    // Not yet awarded, so check whether any copied public category (other than Top 100 Verses) is fully mastered
                    if (Integer.parseInt(Query.SELECT("COALESCE(MIN(VersesNotMastered), 99) AS MinCollectionVersesMastered").FROM("( " +
                            "SELECT " +
                            "   b.categoryname, " +
                            "   (SELECT  " +
                            "     COUNT(*) " +
                            "   FROM  " +
                            "     MemoryVersesXCategories c " +
                            "   JOIN  " +
                            "     MemoryVerses d ON  " +
                            "     d.deleted = 0 AND  " +
                            "     d.Memorized = 0 AND  " +
                            "     d.memoryverseguid = c.MemoryVerseGUID " +
                            "   WHERE  " +
                            "     c.CategoryGUID = b.CategoryGUID AND  " +
                            "     c.Deleted = 0) AS VersesNotMastered " +
                            "   FROM  " +
                            "     Categories a " +
                            "   JOIN Categories b ON  " +
                            "     b.UserName = '" + String.valueOf(ScriptureBrain.getInstance(context).sUserName).replace("'", "''") + "' AND  " +
                            "     b.Deleted = 0 AND  " +
                            "     b.SourceCategoryGUID = a.CategoryGUID " +
                            "   WHERE  " +
                            "     a.Deleted = 0 AND  " +
                            "     a.IsPublic = 1 AND  " +
                            "     a.CategoryName <> 'Top 100 Verses' " +
                            ")a").ExecuteString(context)) == 0) {
                        iPointsGiven += RewardsSystemMethods.giveBadge("Master Collector", context);
                    }
                }

                // Bible Scholar at 100% of Top 100 Verses
                if (Integer.parseInt(Query.SELECT("COUNT(*)").FROM("Badges a JOIN UsersXBadges b ON b.BadgeGuid = a.BadgeGuid").WHERE("Title", "Bible Scholar").AND("UserName", ScriptureBrain.getInstance(context).sUserName).ExecuteString(context)) == 0) {
                    // Not yet awarded, so check whether the copied public Top 100 Verses is fully mastered
                    if (Integer.parseInt(Query.SELECT("COALESCE(MIN(VersesNotMastered), 99) AS MinCollectionVersesMastered").FROM("( " +
                            "SELECT  " +
                            "   b.categoryname,  " +
                            "   (SELECT      " +
                            "       COUNT(*)  " +
                            "   FROM      " +
                            "       MemoryVersesXCategories c  " +
                            "   JOIN      " +
                            "       MemoryVerses d ON      " +
                            "       d.deleted = 0 AND      " +
                            "       d.Memorized = 0 AND      " +
                            "       d.memoryverseguid = c.MemoryVerseGUID  " +
                            "   WHERE      " +
                            "       c.CategoryGUID = b.CategoryGUID AND      " +
                            "       c.Deleted = 0  " +
                            "   ) AS VersesNotMastered  " +
                            "FROM   " +
                            "   Categories a  " +
                            "JOIN    " +
                            "   Categories b ON      " +
                            "   b.UserName = '" + String.valueOf(ScriptureBrain.getInstance(context).sUserName).replace("'", "''") + "' AND      " +
                            "   b.Deleted = 0 AND      " +
                            "   b.SourceCategoryGUID = a.CategoryGUID  " +
                            "WHERE      " +
                            "   a.Deleted = 0 AND      " +
                            "   a.IsPublic = 1 AND      " +
                            "   a.CategoryName = 'Top 100 Verses'  " +
                            ") a").ExecuteString(context)) == 0) {
                        iPointsGiven += RewardsSystemMethods.giveBadge("Bible Scholar", context);
                    }
                }
            } else {
                // Start review process for currently memorized verses
                stat.Reviewing = "1";
                // Set on every review that starts a new sequence.
                Preferences.putBoolean("ShowAds", true);

                // Failed mastery disqualified from bucket advancement
                int iPassedReviewsWithinTime = DBAccess.getInstance(context).GetRecordCount("SELECT COUNT(*) FROM MemoryVerseStats WHERE Success = 0 AND datetime(ModifiedOn) > date('now', '-6 hours') AND MemoryVerseGuid = '" + sVerseGuid + "'", true);
                // This stays 4 when MaxBucket is "-1", since the bucket is not touched then.
                currentMemStatus = 4;
                if (iPassedReviewsWithinTime == 0) {
                    // Advance bucket if no failed review in the last six hours
                    if (!currentVerse.MaxBucket.equals("-1")) { // Advance bucket if not at max
                        // Advance current bucket
                        CharSequence old = currentVerse.CurrentBucket;
                        currentVerse.CurrentBucket = Utilities.getNextBucket(currentVerse.CurrentBucket, context);
                        iCurrentBucket = Integer.parseInt(currentVerse.CurrentBucket.toString());
                        // 3 means getNextBucket returned the same bucket, 2 means the bucket
                        // actually changed. iCurrentBucket is only updated on this path.
                        currentMemStatus = old.equals(currentVerse.CurrentBucket) ? 3 : 2;
                        // Advance max bucket
                        currentVerse.MaxBucket = Utilities.getNextBucket(currentVerse.MaxBucket, context);
                        bReviewBucketAdvance = true;
                    }

                    // Give points for speedy and succesful review
                    iPointsGiven += RewardsSystemMethods.givePoints(sMode.equals("Memorize") ? iMinimumPoints * 3 : iMinimumPoints * 6, context);
                } else {
                    // Give points for review
                    iPointsGiven += RewardsSystemMethods.givePoints(sMode.equals("Memorize") ? iMinimumPoints * 2 : iMinimumPoints * 4, context);
                    currentMemStatus = 1;
                }

                // Reviewer (given for past review)
                iPointsGiven += RewardsSystemMethods.giveBadge("Reviewer", context);

                // Endurance (given once)
                final UserReward finalReward = new UserReward(context, ScriptureBrain.getInstance(context).sUserName);
                // The all-verses-current check runs only when no earlier time is stored, or that
                // time is at least eight hours old.
                if (finalReward.STAllVersesCurrent == null || finalReward.STAllVersesCurrent.toString().equals("") || Utilities.hoursBetween(finalReward.STAllVersesCurrent.toString(), Utilities.getDateTime()) >= 8) {
                    final FragMemorize fragment = this;
                    // The count comparison runs as the save callback, so the current verse's new
                    // state is meant to be counted. The verse is saved again below with its new
                    // NextReviewOn.
                    currentVerse.save(new Runnable() {
                        @Override
                        public void run() {
                            if (ScriptureBrain.getInstance(getActivity()).getVersesCurrentCount() == ScriptureBrain.getInstance(getActivity()).getVersesMasteredCount()) {
                                finalReward.STAllVersesCurrent = Utilities.getDateTime();
                                finalReward.save();
                                int iPointsAwardable = 0;
                                if (ScriptureBrain.getInstance(context).getVersesMasteredCount() >= 5) {
                                    iPointsAwardable = RewardsSystemMethods.giveBadge("Endurance", context);
                                }
                                // If Endurance was just gained, count its points, else give and announce bonus points
                                if (iPointsAwardable > 0) {
                                    iPointsGiven += iPointsAwardable;
                                } else {
                                    iPointsGiven += RewardsSystemMethods.givePoints(25, context);

                                    new AlertStacked(context)
                                            .setTitle(R.string.memorize_review_complete_title)
                                            .setMessage(fragment.getString(R.string.memorize_review_complete_msg)
                                                    .replace("~placeholder1~", Integer.toString(25)))
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                            }
                        }
                    });
                }
            }

            // Update the recordset before saving to db
            rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "SuccessCount", currentVerse.SuccessCount.toString());
            rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "LastMemorizedOn", currentVerse.LastMemorizedOn.toString());
        } else {
            // Extra review: keep the verse's progress, only give points
            stat.Reviewing = "1";
            stat.ExtraReview = "1";
            iPointsGiven += RewardsSystemMethods.givePoints(iMinimumPoints, context);
            bSaveNextReviewOn = false;
            currentMemStatus = 0;
        }
        // Extra reviews neither reschedule nor save the verse. The stat row is written in every
        // case.
        if (bSaveNextReviewOn) {
            currentVerse.NextReviewOn = Utilities.nextReviewDateForBucket(currentVerse.CurrentBucket, Utilities.getDateTime());
            currentVerse.save();
        }
        // Always save the verse stat
        stat.save();

        NotificationSetupHelper.handleNotificationSetup(context, "VERSE_COMPLETED");
        return currentMemStatus;
    }

    /**
     * Either consumes a pending "cmdNext" signal, or applies the chosen mode and reloads.
     */
    private void setTypingMode(String mode) {
        if (Preferences.getBoolean("cmdNext")) {
            // The flag is cleared before cmdNext runs, so the signal fires only once.
            Preferences.putBoolean("cmdNext", false); // Consume the signal
            cmdNext(true);
            txtInput.requestFocus();
        } else {
            mIsModeSelected = true;
            bShowingModalFragment = Preferences.getBoolean("show_modal_fragment");
            sMode = mode;
            txtInput.requestFocus();
            Utilities.ShowKeyboard(getActivity(), txtInput);
            // Go back to the starting verse
            if (bCombineVerses) {
                // Combined text is built up from the starting verse, so a mode change restarts
                // there.
                _verseIndex = iStartingVerseIndex;
            }
            loadVerse(false);
        }
    }

    /***
     * Sets the typing mode, stores it in the preferences and reloads the verse
     */
    private void setTypingModeLocal(String mode, boolean bMovingForward) {
        mIsModeSelected = true;

        sMode = mode;

        Preferences.putString("typing_mode", mode);

        // Go back to the starting verse
        if (bCombineVerses) {
            _verseIndex = iStartingVerseIndex;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean bKeyboardAlreadyShowing = false;
        // The keyboard state is read before loadVerse, so the later decision reflects what was
        // showing before the reload.
        if (Build.VERSION.SDK_INT >= 36) {
            if (imm != null && imm.isAcceptingText()) {
                bKeyboardAlreadyShowing = true;
            }
        }

        loadVerse(bMovingForward);

        // Switch the bottom button container to its verse-loaded visibility if it isn't already
        if (this.getView() != null) {
            // Made visible only when currently hidden.
            View bottomControls = this.getView().findViewById(R.id.bottom_controls_container);
            if (bottomControls != null && bottomControls.getVisibility() != View.VISIBLE) {
                bottomControls.setVisibility(View.VISIBLE);
            }
        }

        // Set focus and show keyboard
        txtInput.requestFocus();

        if (Build.VERSION.SDK_INT >= 36) {
            // Show keyboard with a delay to ensure focus is established
            if (!bKeyboardAlreadyShowing || !mIsVerseMatched) {
                txtInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may lose its activity within the 100 ms delay, so both
                        // references are checked again before use.
                        if (txtInput != null && getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null && !imm.isAcceptingText()) {
                                imm.showSoftInput(txtInput, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }
                }, 100); // 100ms delay for keyboard to settle
            }
        } else {
            // Below SDK 36 the keyboard is always requested, with no delay.
            Utilities.ShowKeyboard(getActivity(), txtInput);
        }
    }

    /**
     * Opens the flash-card view for the current verse, or offers the
     * subscription upgrade when the user is not licensed.
     * @param bCleanStack True to pop two fragments from the stack first.
     */
    private void loadFlashCards(boolean bCleanStack) {
        // Unlicensed users only get the upgrade dialog and never reach the flash cards.
        if (!Utilities.isLicensed(context)) {
            new AlertStacked(context)
                    .setTitle(R.string.memorize_flash_card_upgrade_title)
                    .setMessage(R.string.memorize_flash_card_upgrade_msg)
                    .setPositiveButton(R.string.memorize_flash_card_upgrade_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared before leaving for the upgrade screen.
                            bVerseLoaded = false;
                            Utilities.HideKeyboard(context);
                            Utilities.transact(new FragSubscriptionUpgrade());
                        }
                    })
                    .setNeutralButton(R.string.memorize_flash_card_upgrade_no, null)
                    .setCancelable(true)
                    .show();
            return;
        }

        // Two fragments are popped before the flash card view is pushed.
        if (bCleanStack) {
            BottomNavigationController.getInstance().popFragment();
            BottomNavigationController.getInstance().popFragment();
        }
        Utilities.HideKeyboard(context);
        // Open the flash cards after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragFlashCard fragment = new FragFlashCard();
                Bundle args = new Bundle();
                // getVerseIndex is evaluated when the runnable fires, not when it is scheduled.
                args.putInt("iVerseIndex", getVerseIndex());
                args.putString("collectionGuid", sCollectionGuid);
                fragment.setArguments(args);
                // Cleared right before the flash card transaction.
                bVerseLoaded = false;
                Utilities.transact(fragment);
            }
        }, 100);
    }

    // -------------------------------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------------------------------

    /**
     * Returns the actual verse index (into rsCollectionVerses) for the current
     * position in view, accounting for randomization.
     */
    private int getVerseIndex() {
        // When randomizing, aiRandomVerseIndices must be non-null and _verseIndex must be inside
        // it. isValidVerseIndex checks both.
        if (bRandomize) {
            return aiRandomVerseIndices[_verseIndex];
        }
        return _verseIndex;
    }

    /**
     * Returns true if _verseIndex is within bounds of the verse data.
     */
    private boolean isValidVerseIndex() {
        // Without verse data, no index is valid.
        if (rsCollectionVerses == null) return false;
        if (bRandomize) {
            if (aiRandomVerseIndices == null) return false;
            if (_verseIndex < 0 || _verseIndex >= aiRandomVerseIndices.length) return false;
            // Also verify the randomized index points to valid data
            int actualIndex = aiRandomVerseIndices[_verseIndex];
            return actualIndex >= 0 && actualIndex < rsCollectionVerses.recordCount.intValue();
        }
        return _verseIndex >= 0 && _verseIndex < rsCollectionVerses.recordCount.intValue();
    }

    /**
     * Safely releases the MediaRecorder, stopping recording first if needed.
     */
    private void cleanupMediaRecorder() {
        if (mRecorder != null) {
            // Stop is only attempted while recording. It sits in its own try, so release still
            // runs if stop throws.
            try {
                if (bRecording) {
                    mRecorder.stop();
                }
            } catch (Exception ignored) {
                // MediaRecorder may be in invalid state — safe to ignore
            }
            try {
                mRecorder.release();
            } catch (Exception ignored) {
            }
            // Clearing the reference makes repeated calls skip the recorder.
            mRecorder = null;
        }
        // The recording flag is cleared even when no recorder exists.
        bRecording = false;
        // Cancel any pending color change callbacks
        if (mRecColorHandler != null) {
            // Passing null removes every pending callback and message on this handler, not just
            // one kind.
            mRecColorHandler.removeCallbacksAndMessages(null);
        }
    }
}
