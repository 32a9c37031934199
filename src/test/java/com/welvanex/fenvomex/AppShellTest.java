/*
 * Walks the app shell of ActivityMain: onboarding through the welcome, upgrade and sign-in
 * screens, the personalization questions, the bottom-navigation tabs, the stats menu with its
 * history graph, and the FAB menu on My Verses. The helpers click a view and then idle the main
 * looper, so that the fragment transaction it posts is applied before the next assertion. current
 * reads the shown fragment from the BottomNavigationController singleton. Tests that need the main
 * app rather than onboarding go through home, which marks onboarding done before the activity
 * starts.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVerseStat;
import com.welvanex.fenvomex.onboarding.FragOnboardingSignIn;
import com.welvanex.fenvomex.onboarding.FragPersonalization;
import com.welvanex.fenvomex.onboarding.FragWelcome;
import com.welvanex.fragment_stack.BottomNavigationController;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    private static ActivityMain start(Intent intent) {
        // setup drives the activity through create, start and resume; the idle then commits the
        // first fragment it posts.
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Fragment current() {
        // Reads the navigation controller's singleton, so it reflects the screen the controller
        // last showed rather than a FragmentManager lookup.
        return BottomNavigationController.getInstance().getCurrentFrag();
    }

    private static void tap(ActivityMain a, int id) {
        a.findViewById(id).performClick();
        // Idling applies the transaction the click posted before the caller checks current().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Home tab after onboarding. */
    private static ActivityMain home() {
        // Must be stored before start, so that ActivityMain opens the main app instead of the
        // welcome screen.
        Preferences.putBoolean("is_on_boarding_done", true);
        ActivityMain a = start(new Intent(Intent.ACTION_MAIN));
        // Home is selected explicitly, because a user without verses lands on My Verses.
        tap(a, R.id.action_home);
        return a;
    }

    private static void tapCell(ActivityMain a, int position) {
        ((ViewGroup) a.findViewById(R.id.menuContainer)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean tapText(View v, String text) {
        // Clicks the first TextView, in depth-first order, whose text equals text and returns
        // performClick's result; false when none matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tapText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onboardingSkipToAppWithoutAccount() {
        ActivityMain a = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(current() instanceof FragWelcome);
        assertEquals(View.GONE, a.findViewById(R.id.navigation).getVisibility());

        tap(a, R.id.btn_skip_to_app);
        // Skipping passes through the upgrade offer and then the sign-in screen before reaching
        // the app.
        assertTrue(current() instanceof FragSubscriptionUpgrade);
        tap(a, R.id.btn_close_onboarding);
        tap(a, R.id.btn_continue_lite);
        assertTrue(current() instanceof FragOnboardingSignIn);
        tap(a, R.id.btn_continue_without_signup);

        // Finishing onboarding starts a new ActivityMain and finishes this one; Robolectric does
        // not launch the intent, so the test starts it by hand.
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertTrue(a.isFinishing());
        ActivityMain main = start(restart);
        // A user without verses starts on My Verses; Home holds the five cells.
        assertTrue(current() instanceof FragMyVerses);
        tap(main, R.id.action_home);
        assertTrue(current() instanceof FragMainMenu);
        assertEquals(5, ((ViewGroup) main.findViewById(R.id.menuContainer)).getChildCount());
        // Continuing without sign-up still leaves exactly one local user, and that user is not a
        // web user.
        assertEquals(1, DBAccess.getInstance(main).GetRecordCount("SELECT count(*) FROM iPhoneUsers", true));
        assertFalse(ScriptureBrain.getInstance(main).isWebUser());
    }

    // Step 1 of FragPersonalization: a goal card, the familiarity and study cards at these places, then Continue
    private static void personalize(ActivityMain a, int goal, int familiarity, int study) {
        // goal is a card's view id, while familiarity and study are child positions in their
        // containers.
        tap(a, goal);
        ((ViewGroup) a.findViewById(R.id.familiarity_cards_container)).getChildAt(familiarity).performClick();
        ((ViewGroup) a.findViewById(R.id.study_cards_container)).getChildAt(study).performClick();
        tap(a, R.id.btn_continue);
    }

    private static String stored(ActivityMain a) {
        // The choices are read from the onboarding_data preferences; a missing key reads as an
        // empty string.
        SharedPreferences data = a.getSharedPreferences("onboarding_data", Context.MODE_PRIVATE);
        return data.getString("primary_goal", "") + " " + data.getString("familiarity", "") + " " + data.getString("deeper_study", "");
    }

    private static String reviewers() {
        String shown = "";
        // Labels are probed from A to G in order, so the result lists the visible reviewers
        // alphabetically, space-separated.
        for (char c = 'A'; c <= 'G'; c++) {
            if (MyVersesTest.find(current().getView(), "Reviewer_" + c) != null) {
                shown += " Reviewer_" + c;
            }
        }
        return shown.trim();
    }

    // B2: the choices are stored and step 2 quotes the reviews they pick (two starts: the reviews are built once per view)
    @Test
    public void personalizationStoresChoicesAndPicksReviews() {
        ActivityMain a = start(new Intent(Intent.ACTION_MAIN));
        tap(a, R.id.btn_start_memorizing);
        assertTrue(current() instanceof FragPersonalization);
        // Familiarity position 2 stores ADVANCED and study position 1 stores NOT_INTERESTED, as
        // the next assertion shows.
        personalize(a, R.id.card_in_depth_study, 2, 1);
        assertEquals("IN_DEPTH_STUDY ADVANCED NOT_INTERESTED", stored(a));
        assertEquals("Reviewer_B Reviewer_E Reviewer_G", reviewers());

        a = start(new Intent(Intent.ACTION_MAIN));
        tap(a, R.id.btn_start_memorizing);
        // Position 0 in both containers gives BEGINNER and DEFINITELY, and the quick-scripture
        // goal picks a different three reviews.
        personalize(a, R.id.card_quick_scripture, 0, 0);
        assertEquals("QUICK_SCRIPTURE BEGINNER DEFINITELY", stored(a));
        assertEquals("Reviewer_A Reviewer_C Reviewer_F", reviewers());
    }

    @Test
    public void tabsOpenTheirScreensAndStatsPushesAndPops() {
        ActivityMain a = home();
        // ids and screens are parallel: tapping ids[i] must show screens[i]. Home comes last, so
        // the stats cell can be tapped afterwards.
        int[] ids = {R.id.action_my_verses, R.id.action_review, R.id.action_my_bible, R.id.action_groups, R.id.action_home};
        Class<?>[] screens = {FragMyVerses.class, FragReview.class, MemoryBiblePagerFragment.class, MyGroupsFragment.class, FragMainMenu.class};
        for (int i = 0; i < ids.length; i++) {
            tap(a, ids[i]);
            assertEquals(screens[i], current().getClass());
            // isVisible also requires the fragment to be added and not hidden, not just recorded
            // by the controller.
            assertTrue(current().isVisible());
        }
        tapCell(a, 3);
        assertTrue(current() instanceof FragStats);
        // Back pops the stats screen pushed on the Home tab and shows FragMainMenu again.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof FragMainMenu);
        assertTrue(current().isVisible());
    }

    @Test
    public void historyGraphSendsUnpaidUserToUpgrade() {
        ActivityMain a = home();
        tapCell(a, 3);
        ListView list = a.findViewById(R.id.lvStatsMenu);
        // Item 1 of the stats menu is the history graph; an unpaid user gets an upgrade dialog
        // instead.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Fails when no view in the dialog shows the upgrade button's text.
        assertTrue(tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.stats_upgrade_btn)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof FragSubscriptionUpgrade);
    }

    @Test
    public void historyGraphDrawsTodaysBarsWhenPaid() {
        ActivityMain a = home();
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        // The purchase state the licence check reads: a lifetime package in UserRewards.
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL WHERE UserName = ?", new String[]{brain.sUserName});
        // Clearing after the write makes the licence check read the new package instead of a
        // cached unpaid answer.
        SubscriptionStatusManager.clearAllProStatusCaches(a);
        MemoryVerse verse = new MemoryVerse(a);
        verse.UserName = brain.sUserName;
        verse.RefBook = "Psalms"; verse.RefChapter = "23"; verse.RefVerseStart = "1"; verse.RefVerseEnd = "3";
        verse.VerseText = "The LORD is my shepherd"; verse.BibleId = "4";
        MemoryVerseStat stat = new MemoryVerseStat(a);
        // save returns the verse's guid, which ties the stat to that verse.
        stat.MemoryVerseGuid = verse.save();
        stat.Success = "1"; stat.pctAccuracy = "100"; stat.WPM = "30"; stat.Reviewing = "0"; stat.TypingMode = "2"; stat.ExtraReview = "0";
        stat.create();

        tapCell(a, 3);
        ListView list = a.findViewById(R.id.lvStatsMenu);
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof FragHistoryGraph);
        BarChart chart = current().getView().findViewById(R.id.chart);
        BarData data = ReflectionHelpers.getField(chart, "mData");
        // One bar a day of the month. Today's: 3 new (blue), 0 missed (red), 3 reviewed (green).
        assertEquals(new LocalDate().dayOfMonth().getMaximumValue(), data.getDataSets().get(0).getEntries().size());
        for (BarEntry e : data.getDataSets().get(0).getEntries()) {
            // x holds the day of the month; only today's entry may have non-zero values.
            boolean today = e.getX() == new LocalDate().getDayOfMonth();
            assertArrayEquals(today ? new float[]{3, 0, 3} : new float[]{0, 0, 0}, e.getYVals(), 0f);
        }
    }

    @Test
    public void fabMenuOpensItselfForANewUserWithItemsOnTheArc() {
        ActivityMain a = home();
        tap(a, R.id.action_my_verses);
        // With no verses and no collections, My Verses opens its FAB menu after 350 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup arc = current().getView().findViewById(R.id.arc_layout);
        assertEquals(View.VISIBLE, arc.getVisibility());
        Set<String> spots = new HashSet<>();
        for (int i = 0; i < arc.getChildCount(); i++) {
            // Each child's position becomes a "left,top" string, so children on the same spot
            // collapse into one set entry.
            spots.add(arc.getChildAt(i).getLeft() + "," + arc.getChildAt(i).getTop());
        }
        assertTrue(arc.getChildCount() > 1);
        // Equal counts mean that no two items share a position, so they are spread along the arc
        // rather than stacked.
        assertEquals(arc.getChildCount(), spots.size());
    }
}
