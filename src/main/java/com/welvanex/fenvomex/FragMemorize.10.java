package com.welvanex.fenvomex;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.android.extensions.ProgressDialog;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.view_controllers.BibleNotesFragment;
import com.welvanex.bible_memory.view_controllers.BibleTagsFragment;
import com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.step_view.StepClickListener;

import java.io.File;
import java.util.List;
import org.zeroturnaround.zip.ZipUtil;

public class FragMemorize extends STFragment implements DbHandlerTask.CallBacks<Void>, View.OnClickListener, StepClickListener {

    private boolean isRed = false;
    private FragmentActivity context;
    private BitmapDrawable img;
    private ImageView ivIllustration;
    private Handler mHandler;
    private Handler mRecColorHandler;
    private Recordset rsCollectionVerses;
    private String sTranslation;
    private ScrollView svVerseText;

    private List<String> tagColors;
    /**
     * This is the position in tagColors for the next tint, from 0 to tagColors.size(). Reaching
     * size means wrap on the next tick.
     */
    private int tagColorIndex = 0;

    private void cycleTagColors(final ImageView view, final Drawable drawable) {

        // Pending tag-color ticks are cancelled first so that only one cycle runs at a time.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                changeColor(view);
            }
        }, 500l);
    }

    private void changeColor(final ImageView view) {

        if (tagColors != null) {
            // When the index reaches the end of the list, it wraps to 0 and that tick skips
            // tinting. With 3 colors the ticks run 0, 1, 2, pause, 0.
            if (tagColorIndex < tagColors.size()) {
                DrawableCompat.setTint(view.getDrawable(), Color.parseColor(tagColors.get(tagColorIndex++)));
            } else {
                tagColorIndex = 0;
            }

            // Rescheduling continues every 500 ms until tagColors is null.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    changeColor(view);
                }
            }, 500l);
        }
    }

    private void cycleRecColors(final ImageView view) {

        // Any pending blink is cancelled before the new one is posted, so two loops never
        // alternate the same icon. The handler is created on first use.
        if (mRecColorHandler != null) {
            mRecColorHandler.removeCallbacksAndMessages(null);
        } else {
            mRecColorHandler = new Handler();
        }

        mRecColorHandler.postDelayed(new Runnable() {
            public void run() {
                changeRecordingColor(view);
            }
        }, 250l);
    }

    private void changeRecordingColor(final ImageView view) {

        // isRed records which tint is showing, so each 250 ms tick flips between the accent color
        // and no_tag_color.
        if (isRed) {
            DrawableCompat.setTint(view.getDrawable(), getResources().getColor(R.color.no_tag_color));
            isRed = false;
        } else {
            DrawableCompat.setTint(view.getDrawable(), getResources().getColor(R.color.colorAccent));
            isRed = true;
        }

        // Clearing mRecColorHandler stops the blinking, and the last tick leaves the icon at
        // no_tag_color.
        if (mRecColorHandler != null) {
            mRecColorHandler.postDelayed(new Runnable() {

                public void run() {
                    changeRecordingColor(view);
                }
            }, 250l);
        } else {
            DrawableCompat.setTint(view.getDrawable(), getResources().getColor(R.color.no_tag_color));
        }
    }

    /**
     * Stored book names are rewritten (for example "Psalms" becomes "Psalm") before lookup, and a
     * result of -1 means no match; the same rewrite is repeated in openTag and openNotes.
     */
    private void openBible() {
        final Record row = rsCollectionVerses.getRow(getVerseIndex());
        String book = row
                .getData("refBook")
                .replace("I ", "1 ")
                .replace("II ", "2 ")
                .replace("III ", "3 ")
                .replace("Psalms", "Psalm");
        final int bookIndex = Versification.getInstance().getBibleBookIndex(book);
        if (bookIndex == -1) {
            new AlertStacked(context)
                    .setTitle(book.concat(getString(R.string.memorize_book_not_found)))
                    .setMessage(R.string.memorize_book_not_found_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        Utilities.HideKeyboard(context);

        // Navigation is posted 50 ms later on the main looper, so it runs only after HideKeyboard
        // has returned and the current click has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Versification.getInstance().setCurrentBibleBookIndex(bookIndex);
                Versification.getInstance().setCurrentBibleChapter(Integer.parseInt(row.getData("refChapter")));
                Versification.getInstance().setFutureUserPosition();
                String translation = sTranslation.toUpperCase();
                final UserReward reward = new UserReward(context,
                        Utilities.getUserName(context));
                // A licensed translation is downloaded first when its file is absent. A
                // translation that is not licensed opens the reader directly, with no download.
                if (RewardsSystemMethods.getLicensedBibles(reward).contains(translation)) {
                    final String fileName = translation.toLowerCase();
                    if (translation.equalsIgnoreCase("KJV"))
                        RewardsSystemMethods.addBibleLicense("KJV", "FREE", reward, context);
                    if (!Utilities.fileExists(context, fileName))
                        downloadAndInstallBible(context, translation, bookIndex, Integer.parseInt(row.getData("refChapter")),
                                Integer.parseInt(row.getData("refVerseStart")));
                    else
                        transitionToMyBible(bookIndex, Integer.parseInt(row.getData("refChapter")),
                                Integer.parseInt(row.getData("refVerseStart")));
                } else {
                    transitionToMyBible(bookIndex, Integer.parseInt(row.getData("refChapter")),
                            Integer.parseInt(row.getData("refVerseStart")));
                }
            }
        }, 50);

    }

    private void openTag() {

        final Record row = rsCollectionVerses.getRow(getVerseIndex());
        String book = row
                .getData("refBook")
                .replace("I ", "1 ")
                .replace("II ", "2 ")
                .replace("III ", "3 ")
                .replace("Psalms", "Psalm");
        final int bookIndex = Versification.getInstance().getBibleBookIndex(book);
        if (bookIndex == -1) {
            new AlertStacked(context)
                    .setTitle("Invalid Bible Book Name")
                    .setMessage("Unable to attach a tag to this verse. The Book Name in the verse reference is not a valid Bible book.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            Utilities.HideKeyboard(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Versification.VerseReference reference = new Versification.VerseReference(
                            (TextUtils.isEmpty(Versification.getInstance().getCurrentBibleTranslationId()) ? "KJV"
                                    : Versification.getInstance().getCurrentBibleTranslationId()), bookIndex,
                            Integer.parseInt(rsCollectionVerses.getRow(getVerseIndex()).getData("refChapter")),
                            Integer.parseInt(rsCollectionVerses.getRow(getVerseIndex()).getData("refVerseStart")),
                            0);
                    BottomNavigationController.getInstance().pushFragment(BibleTagsFragment.newInstance(reference, false));
                }
            }, 50);

        }
    }

    private void openNotes() {

        final Record row = rsCollectionVerses.getRow(getVerseIndex());
        String book = row
                .getData("refBook")
                .replace("I ", "1 ")
                .replace("II ", "2 ")
                .replace("III ", "3 ")
                .replace("Psalms", "Psalm");
        final int bookIndex = Versification.getInstance().getBibleBookIndex(book);
        if (bookIndex == -1) {
            new AlertStacked(context)
                    .setTitle("Invalid Bible Book Name")
                    .setMessage("Unable to attach a note to this verse. The Book Name in the verse reference is not a valid Bible book.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            Utilities.HideKeyboard(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Versification.VerseReference reference = new Versification.VerseReference(
                            (TextUtils.isEmpty(Versification.getInstance().getCurrentBibleTranslationId()) ? "KJV"
                                    : Versification.getInstance().getCurrentBibleTranslationId()), bookIndex,
                            Integer.parseInt(rsCollectionVerses.getRow(getVerseIndex()).getData("refChapter")),
                            Integer.parseInt(rsCollectionVerses.getRow(getVerseIndex()).getData("refVerseStart")),
                            0);
                    BottomNavigationController.getInstance().pushFragment(BibleNotesFragment.newInstance(reference));
                }
            }, 50);
        }
    }

    private static void transitionToMyBible(int bookIndex, int chapter, int verse) {
        Bundle args = new Bundle();
        args.putInt("selected_book", bookIndex);
        args.putInt("selected_chapter", chapter);
        args.putInt("selected_verse", verse);
        args.putBoolean("enable_up", true);

        MemoryBiblePagerFragment fragBible = new MemoryBiblePagerFragment();
        fragBible.setArguments(args);
        BottomNavigationController.getInstance().pushFragment(fragBible);
    }

    public static void downloadAndInstallBible(Context context, String translation) {
        downloadAndInstallBible(context, translation, 0, 0, 0);
    }

    private static void downloadAndInstallBible(Context context, String translation, int bookIndex, int chapter, int verse) {

        ProgressDialog progressDialog = new ProgressDialog(context);

        final UserReward reward = new UserReward(context, Utilities.getUserName(context));
        // The license is recorded before the download starts, so it stays in place even when the
        // download or unpack fails.
        RewardsSystemMethods.addBibleLicense(translation.toUpperCase(), "FREE", reward, context);

        final String fileName = translation.toLowerCase();
        Versification.BibleTranslation bibleTranslation =
                (Versification.BibleTranslation) Versification.getInstance().bibleTranslations().get(translation);
        String urlFrom = bibleTranslation.mUrl;
        final String urlDestination = Utilities.getDocDirectoryPath(context, fileName);
        progressDialog.setMessage("Downloading");
        progressDialog.show();
        Utilities.downloadFileAsync(context, fileName + ".zip", Utilities.getRemoteHost().concat(urlFrom), () -> {
            final File zipfile = new File(urlDestination + ".zip");
            // File.length() is 0 for both a missing and an empty file, so either one counts as a
            // failed download and no install is attempted.
            if (zipfile.length() == 0) {
                Toast.makeText(context, "Download failed. Please try again.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                return;
            }

            DbHandlerTask<String> task = new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {

                @Override
                public String doInBackGround() {
                    progressDialog.setMessage("Installing");
                    try {
                        ZipUtil.unpack(zipfile, new File(urlDestination));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "ERROR:Bible un-zipping failed. Please try downloading again.";
                    }

                    DBAccess instance = DBAccess.getInstance(context);
                    // The unpacked directory must contain "BibleSearch-<translation>.db". It is
                    // attached as SearchDB only for the copy and detached afterwards.
                    instance.attachToAnotherDatabase(urlDestination
                            .concat("/")
                            .concat("BibleSearch-" + translation + ".db"), "SearchDB");
                    // There is no IF NOT EXISTS. On a reinstall the table already exists, and the
                    // resulting SQLiteException is swallowed so the copy still runs.
                    try {
                        String SQL = "CREATE TABLE BibleSearch (" +
                                "BibleVerseId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                                "TranslationId TEXT NOT NULL," +
                                "BookIndex INTEGER NOT NULL," +
                                "ChapterNumber INTEGER NOT NULL," +
                                "VerseNumber INTEGER NOT NULL," +
                                "VerseText TEXT NOT NULL);";

                        instance.executeSQL(SQL);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                    // Quotes are doubled so the id stays a single SQL string literal
                    instance.executeSQL("DELETE FROM BibleSearch WHERE TranslationId = '" + translation.replace("'", "''") + "'");
                    // Old rows for this translation are deleted first so a reinstall does not
                    // duplicate verses. BibleVerseId is left out of the column list, so
                    // AUTOINCREMENT assigns fresh ids.
                    instance.executeSQL("INSERT INTO BibleSearch " +
                            "(TranslationId, BookIndex, ChapterNumber, verseNumber, VerseText)" +
                            " SELECT TranslationId, BookIndex, ChapterNumber, verseNumber, VerseText " +
                            "FROM SearchDB.BibleSearch");
                    instance.detachDatabase("SearchDB");
                    Preferences.putBoolean("is_started", true);
                    return "SUCCESS";
                }

                @Override
                public void onResultReceived(String result) {

                    progressDialog.dismiss();
                    // "ERROR:" is 6 characters, so substring(6) shows only the message;
                    // "ERROR:Bible..." becomes "Bible...".
                    if (result != null && result.startsWith("ERROR:")) {
                        Toast.makeText(context, result.substring(6), Toast.LENGTH_LONG).show();
                    } else if (result != null && result.equals("SUCCESS")) {
                        // The translation becomes current only after a successful install.
                        Versification.getInstance().setCurrentBibleTranslationId(translation);
                        // The reader opens only when book, chapter and verse are all above 0. The
                        // two-argument overload passes zeros, so it always pops the current
                        // fragment instead.
                        if (bookIndex > 0 && chapter > 0 && verse > 0)
                            transitionToMyBible(bookIndex, chapter, verse);
                        else
                            BottomNavigationController.getInstance().popFragment();

                    }
                }
            });
            task.execute();
        });
    }

    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Only mostly horizontal drags count: the horizontal distance must exceed the vertical
            // one by more than 1 px.
            if (Math.abs(distanceX) > Math.abs(distanceY) + 1) {

                final int scrollY = svVerseText.getScrollY();
                // Drag distance builds up in the right padding, and the left padding mirrors it
                // negatively to slide the text. With paddingRight 0, a distanceX of 12 gives left
                // -12 and right 12; a next step of 5 gives -17 and 17.
                int modifier = (int) distanceX + svVerseText.getPaddingRight();

                svVerseText.setPadding(modifier * -1, svVerseText.getPaddingTop(),
                        modifier, svVerseText.getPaddingBottom());

                // Changing the padding can move the vertical scroll, so the position saved before
                // the change is restored after the next layout pass.
                svVerseText.post(new Runnable() {

                    @Override
                    public void run() {

                        svVerseText.scrollTo(0, scrollY);
                    }
                });
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    private String getPlayTimeText(int playTime) {
        // For 1, no digit is prepended and only the singular string is returned. For 3, the result
        // is "3 " plus the plural string.
        if (playTime == 1)
            return " ".concat(getString(R.string.memorize_play_time_one));
        else
            return String.valueOf(playTime).concat(" ".concat(getString(R.string.memorize_play_time_plural)));
    }

    private void handleKeyboardShow(int keyboardHeight) {
        // A callback that arrives after the fragment is detached or its view is gone does nothing.
        if (!isAdded() || getView() == null)
            return;

        View bottomControls = getView().findViewById(R.id.bottom_controls_container);
        View verseTextView = getView().findViewById(R.id.svVerseText);

        if (bottomControls != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomControls.getLayoutParams();
            // The rule is removed and then added back around the new bottomMargin, which lifts the
            // controls by the keyboard height.
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = keyboardHeight;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            bottomControls.setLayoutParams(params);
        }

        if (verseTextView != null) {
            RelativeLayout.LayoutParams verseParams = (RelativeLayout.LayoutParams) verseTextView.getLayoutParams();
            verseParams.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_container);
            verseParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            verseParams.bottomMargin = 0;
            verseTextView.setLayoutParams(verseParams);
        }

        // Adjust illustration height - make it smaller when keyboard is visible
        if (ivIllustration != null && img != null) {
            int screenHeight = getView().getHeight();
            int controlsHeight = bottomControls != null ? bottomControls.getHeight() : 0;
            // For example, a 1800 px view with a 700 px keyboard and 300 px of controls leaves
            // 800. After the reduction that becomes 700, and it is never below 100.
            int availableHeight = screenHeight - keyboardHeight - controlsHeight;
            // Reduce illustration height by 100 pixels when keyboard is shown
            availableHeight = availableHeight - 100;
            android.view.ViewGroup.LayoutParams imgParams = ivIllustration.getLayoutParams();
            if (imgParams != null) {
                imgParams.height = Math.max(100, availableHeight); // Minimum 100px height
                imgParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                ivIllustration.setLayoutParams(imgParams);
            }
        }

        // Force layout update
        if (bottomControls != null) {
            bottomControls.requestLayout();
        }
        if (verseTextView != null) {
            verseTextView.requestLayout();
        }
        if (ivIllustration != null) {
            ivIllustration.requestLayout();
        }

    }

    /**
     * Handle keyboard hiding - restore original layout positions
     */
    private void handleKeyboardHide() {
        if (!isAdded() || getView() == null)
            return;

        View bottomControls = getView().findViewById(R.id.bottom_controls_container);
        View verseTextView = getView().findViewById(R.id.svVerseText);

        // Restore bottom controls - reset to original position
        if (bottomControls != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomControls.getLayoutParams();
            params.bottomMargin = 0; // Reset bottom margin
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            bottomControls.setLayoutParams(params);
        }

        // Restore verse text view - reset to original layout
        if (verseTextView != null) {
            RelativeLayout.LayoutParams verseParams = (RelativeLayout.LayoutParams) verseTextView.getLayoutParams();
            // The verse text is kept above the controls rather than aligned to the parent bottom.
            verseParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            verseParams.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_container);
            verseParams.height = RelativeLayout.LayoutParams.MATCH_PARENT; // Ensure it's MATCH_PARENT
            verseTextView.setLayoutParams(verseParams);
        }

        // Restore illustration height - reset to MATCH_PARENT
        if (ivIllustration != null && img != null) {
            android.view.ViewGroup.LayoutParams imgParams = ivIllustration.getLayoutParams();
            if (imgParams != null) {
                imgParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                imgParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                ivIllustration.setLayoutParams(imgParams);
            }
        }

        // Force layout update
        if (bottomControls != null) {
            bottomControls.requestLayout();
        }
        if (verseTextView != null) {
            verseTextView.requestLayout();
        }
        if (ivIllustration != null) {
            ivIllustration.requestLayout();
        }
    }

    /**
     * Check if character is ASCII
     */
    private static boolean isAscii(char c) {
        // This compares UTF-16 code units, so any surrogate half (0xD800 and up) counts as
        // non-ASCII.
        return (int) c < 128;
    }

    /**
     * Async task for incrementing verse memorization stats
     */
    private class IncrementAsync extends AsyncTask<Void, Void, Void> {

        private boolean shouldMarkAsMemorized;
        private int accuracy;

        private IncrementAsync(boolean shouldMarkAsMemorized, int accuracy) {
            this.shouldMarkAsMemorized = shouldMarkAsMemorized;
            this.accuracy = accuracy;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The update runs off the main thread, using the flag and accuracy fixed when the task
            // was built.
            incrementAndSyncCurrentVerse(shouldMarkAsMemorized, accuracy);
            return null;
        }
    }

    /**
     * Audio request codes
     */
    private static class AudioRequestCode {
        private static final int MUSIC = 1;
        private static final int RECORD = 10;
        private static final int PLAY = 11;
    }

}
