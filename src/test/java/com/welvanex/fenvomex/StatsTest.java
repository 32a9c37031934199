/*
 * Builds rewards, verses and review stats through the app's own methods, then opens ActivityMain
 * and compares what the Home cells, Stats screen, badge grid, level popup and leaderboard display.
 * FlashCardsTest.current gives the front fragment, and idleUntil waits for a condition; called
 * with () -> true, it serves as a settle step after each click. AccountsTest's server is started
 * once for the class because the rankings test registers and syncs users. Each test begins with
 * onboarding marked done, and the activity it works with is kept in a for the helpers.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.FlashCardsTest.current;
import static com.welvanex.fenvomex.FlashCardsTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerseStat;
import com.welvanex.dal.UserReward;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs S1 (stats), S2 (badges), S4 (rankings), S5 (points, levels, badges) and A5 (level-up and badge popups). */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    /**
     * JUnit makes a new instance for every test, so this is null at the start of each one. Tests
     * that build the activity themselves store it here so that openStats and drawable use the same
     * screen.
     */
    private ActivityMain a;

    @BeforeClass
    public static void startServer() throws Exception {
        // Delegates to AccountsTest so both classes use one server setup;
        // rankingsListSyncedUsersForPaidUser needs it to register and sync users.
        AccountsTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AccountsTest.stopServer();
    }

    @Before
    public void pastOnboarding() {
        // Set before any test builds ActivityMain, so the first fragment is the app rather than
        // the onboarding screens.
        Preferences.putBoolean("is_on_boarding_done", true);
    }

    // Home, then its Stats cell
    private View openStats() {
        // An activity is built only when the test has not built one. Rows stored before this call
        // are then read by a fresh screen, and a screen the test already opened is reused.
        if (a == null) a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        a.findViewById(R.id.action_home).performClick();
        // The settle step lets the Home fragment transaction finish before the Stats cell is
        // looked up in menuContainer.
        idleUntil(() -> true);
        ((ViewGroup) a.findViewById(R.id.menuContainer)).getChildAt(3).performClick();
        idleUntil(() -> true);
        // Asserted here so a caller fails at the navigation step rather than later on a null view.
        assertTrue(current() instanceof FragStats);
        return current().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String rowInfo(ListView list, int position) {
        // The row is built straight from the adapter with no convertView, so its text can be read
        // even when the row is not laid out on screen.
        return text(list.getAdapter().getView(position, null, list), R.id.tvInformation);
    }

    @Test
    public void statsShowPointsLevelAndBadges() {
        Context c = RuntimeEnvironment.getApplication();
        // Creates the local user that the reward and stat rows are keyed to; givePoints and
        // giveBadge below depend on it.
        ScriptureBrain.getInstance(c).createIPhoneUser();
        RewardsSystemMethods.givePoints(120, c);
        RewardsSystemMethods.giveBadge("Collector", c); // +10
        String verse = FlashCardsTest.verse(c, ScriptureBrain.getInstance(c).createCategory("Lazarus", "", ""), "35", "Jesus wept.", "1");
        for (int i = 0; i < 2; i++) { // two reviews today: one day of use
            // Each create() stores one review row for the same verse.
            MemoryVerseStat stat = new MemoryVerseStat(c);
            stat.MemoryVerseGuid = verse; stat.Success = "1"; stat.pctAccuracy = "100"; stat.WPM = "30"; stat.Reviewing = "1"; stat.TypingMode = "2"; stat.ExtraReview = "0";
            stat.create();
        }

        View stats = openStats();
        // 120 points plus the Collector badge's 10 make 130. Level 3 starts at 100 and level 4 at
        // 300, so the secondary progress below is (130 − 100) / (300 − 100) = 15 percent.
        assertEquals("130 pts", text(stats, R.id.tvPointsProgress));
        assertEquals("Level 3", text(stats, R.id.tvCurrentLevel));
        assertEquals("Level 4", text(stats, R.id.tvNextLevelProgress));
        assertEquals("100", text(stats, R.id.tvPointsCurrentLevel));
        assertEquals("300", text(stats, R.id.tvPointsNextLevel));
        assertEquals(15, ((ProgressBar) stats.findViewById(R.id.pblevelprogress)).getSecondaryProgress());
        ListView menu = stats.findViewById(R.id.lvStatsMenu);
        // Row 0 counts badges using the singular string, row 1 counts days of use, and row 2 shows
        // the rankings text an account-less user gets.
        assertEquals("1 " + a.getString(R.string.stats_badges_earned_one), rowInfo(menu, 0));
        assertEquals("1 day of use", rowInfo(menu, 1));
        assertEquals(a.getString(R.string.stats_rankings_acct), rowInfo(menu, 2));
        // the help in the toolbar opens the instructions
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        // The toolbar menu item with id 1 was just fired without a visible menu view; the settle
        // step lets the instructions fragment commit before current() is read.
        idleUntil(() -> true);
        assertTrue(current() instanceof FragInstructions);
    }

    // Home: mastered and due verses, groups, level and points; an unpaid user's logo offers the upgrade
    @Test
    public void homeCellsCountVersesAndLogoOffersUpgrade() {
        Context c = RuntimeEnvironment.getApplication();
        ScriptureBrain brain = ScriptureBrain.getInstance(c);
        brain.createIPhoneUser();
        String collection = brain.createCategory("Lazarus", "", "");
        FlashCardsTest.verse(c, collection, "35", "Jesus wept.", "1");
        FlashCardsTest.verse(c, collection, "25", "I am the resurrection, and the life", "1");
        FlashCardsTest.verse(c, collection, "43", "Lazarus, come forth.", "7"); // due in five days
        MyVersesTest.verse(c, "John", "11", "1", "2", null); // two verses, not memorized
        RewardsSystemMethods.givePoints(55, c);
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idleUntil(() -> true);
        ViewGroup cells = a.findViewById(R.id.menuContainer);
        // Five verses in all: three in the collection and two in the John 11:1–2 entry. The
        // collection's three count as mastered, and the two due are the collection verses other
        // than Lazarus 43.
        assertEquals("3 of 5 mastered | 2 due", text(cells.getChildAt(0), R.id.tvInformation));
        assertEquals(" Join a group", text(cells.getChildAt(2), R.id.tvInformation));
        // 55 points passes the 50-point threshold for level 2 but not the 100 for level 3. An
        // unpaid user sees "(Pro)" where the rank would be.
        assertEquals("Level 2 | 55 pts | Rank (Pro)", text(cells.getChildAt(3), R.id.tvInformation));
        assertEquals("Log in or sign up", text(cells.getChildAt(4), R.id.tvInformation));
        a.findViewById(R.id.ivUpgradeLogo).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof FragSubscriptionUpgrade);
    }

    // Saving a new collection earns the Organizer badge: its points, its popup, and the grid that the popup opens
    @Test
    public void newCollectionEarnsOrganizerBadge() {
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idleUntil(() -> true);
        // Id 4 is looked up inside fab_menu only, so no other view with the same id elsewhere in
        // the fragment is matched.
        current().getView().findViewById(R.id.fab_menu).findViewById(4).performClick();
        idleUntil(() -> true);
        ((EditText) current().getView().findViewById(R.id.et_folder_name)).setText("Armor of God");
        current().getView().findViewById(R.id.btnSave).performClick();
        // The badge popup can appear after further posted work, so the wait polls for it rather
        // than taking one settle step.
        idleUntil(() -> shown("Organizer") != null);
        AlertDialog popup = shown("Organizer");
        assertNotNull(AccountsTest.withText(popup.getWindow().getDecorView(), a.getString(R.string.main_badge_awarded)));
        // No other points were given in this test, so the 10 are exactly the Organizer badge's
        // award.
        assertEquals("10", new UserReward(a, ScriptureBrain.getInstance(a).sUserName).STPoints.toString());

        popup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> current() instanceof FragBadges);
        GridView grid = current().getView().findViewById(R.id.gridView);
        // The grid's adapter fills later, so the test waits until all 21 badges are present before
        // looking cells up by name.
        idleUntil(() -> grid.getAdapter().getCount() == 21);
        assertEquals(1f, cell(grid, "Organizer").getAlpha(), 0f); // earned
        // Collector is not earned in this test, so its cell is drawn at alpha 0.1 against 1 for an
        // earned badge.
        assertEquals(.1f, cell(grid, "Collector").getAlpha(), 0f);
        // An unpaid user sees the 75-point badges locked, Jubilee aside
        assertEquals(drawable("badge_locked"), imageOf(cell(grid, "Centennial")));
        // Jubilee keeps its own image even for an unpaid user, unlike Centennial.
        assertEquals(drawable("badge_jubilee"), imageOf(cell(grid, "Jubilee")));
    }

    // The open popup showing this text
    private static AlertDialog shown(String text) {
        // getShownDialogs keeps every dialog shown so far, including ones already dismissed, so
        // isShowing filters those out and the text match selects the wanted popup.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && AccountsTest.withText(d.getWindow().getDecorView(), text) != null) return (AlertDialog) d;
        return null;
    }

    private static ImageView cell(GridView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            if (text(v, R.id.tvBadgeName).equals(title)) return v.findViewById(R.id.ivBadge);
        }
        // Fails the test with the missing title instead of returning null.
        throw new AssertionError(title);
    }

    /**
     * getDrawable returns a new Drawable on each call, so two images are compared by
     * ConstantState, which drawables loaded from the same resource share.
     */
    private Object drawable(String name) {
        return a.getDrawable(a.getResources().getIdentifier(name, "drawable", a.getPackageName())).getConstantState();
    }

    private static Object imageOf(ImageView v) {
        return v.getDrawable().getConstantState();
    }

    // Points that pass a level threshold raise the level popup; its button opens the help at the levels page
    @Test
    public void levelUpPopupOpensLevelsHelp() {
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        RewardsSystemMethods.givePoints(60, a);
        idleUntil(() -> true);
        // 60 points starting from level 1 cross the 50-point threshold, so the popup names Level 2
        // and also shows the old level and the new total.
        AlertDialog popup = shown("Level 2");
        assertNotNull(AccountsTest.withText(popup.getWindow().getDecorView(), "Level 1"));
        assertNotNull(AccountsTest.withText(popup.getWindow().getDecorView(), "60 pts"));
        popup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof FragInstructions);
        WebView web = current().getView().findViewById(R.id.webView);
        // The help opens at the levels section because the URL carries jumptopage=levels.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("AndroidAppInstructions.aspx?jumptopage=levels"));
    }

    // The level popup's "Share on Facebook": without a Facebook login it opens the login for Facebook; with one it starts the share and pays 10 points
    @Test
    public void levelUpPopupSharesOnFacebook() {
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        RewardsSystemMethods.givePoints(60, a);
        idleUntil(() -> true);
        View share = shown("Level 2").findViewById(R.id.btnShareOnFacebook);
        share.performClick();
        idleUntil(() -> true);
        // With no current AccessToken, the share button sends the user to FragLogin with call_fb
        // set.
        assertTrue(current() instanceof FragLogin && current().getArguments().getBoolean("call_fb"));
        // A token built in the test and made current; with it, the second tap starts
        // FacebookActivity instead of the login.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "1", null, null, null, null, null, null, null));
        // Clears the activities started so far, so getNextStartedActivity returns the one started
        // by the next tap.
        shadowOf(a).clearNextStartedActivities();
        share.performClick();
        // Cleared right after the tap so the current token does not carry over into later tests.
        AccessToken.setCurrentAccessToken(null);
        assertEquals("com.facebook.FacebookActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // 60 from givePoints plus the 10 that the share pays.
        assertEquals("70", new UserReward(a, ScriptureBrain.getInstance(a).sUserName).STPoints.toString());
    }

    // Shared once, the level popup shown again after the screen is rebuilt offers no share and pays no second 10 points
    @Test
    public void levelUpSharePaysOnceAfterRecreate() {
        // The controller is kept so the same screen can be recreated after the share.
        ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
        a = screen.get();
        RewardsSystemMethods.givePoints(60, a);
        idleUntil(() -> true);
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "1", null, null, null, null, null, null, null));
        shown("Level 2").findViewById(R.id.btnShareOnFacebook).performClick();
        // The popup is looked up again after recreate because the old dialog belonged to the
        // destroyed activity.
        a = screen.recreate().get();
        idleUntil(() -> true);
        View share = shown("Level 2").findViewById(R.id.btnShareOnFacebook);
        assertEquals(View.GONE, share.getVisibility());
        // The hidden button is clicked anyway to check that the payout does not depend on its
        // visibility alone.
        share.performClick();
        AccessToken.setCurrentAccessToken(null);
        // Still 70: the 60 given plus a single share payment.
        assertEquals("70", new UserReward(a, ScriptureBrain.getInstance(a).sUserName).STPoints.toString());
    }

    // The level is the highest threshold reached; a level-up is announced once; a badge pays once
    @Test
    public void pointsLevelsAndBadgeRules() {
        Context c = RuntimeEnvironment.getApplication();
        ScriptureBrain.getInstance(c).createIPhoneUser();
        // A negative total still yields level 1.
        assertEquals(1, (int) RewardsSystemMethods.calculateUserLevel(-5));
        assertEquals(1, (int) RewardsSystemMethods.calculateUserLevel(49));
        assertEquals(2, (int) RewardsSystemMethods.calculateUserLevel(50));
        assertEquals(3, (int) RewardsSystemMethods.calculateUserLevel(299));
        // Above the last threshold the level is one more than the number of entries in aiLevels.
        assertEquals(RewardsSystemMethods.aiLevels.length + 1, (int) RewardsSystemMethods.calculateUserLevel(Integer.MAX_VALUE));

        List<Integer> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Level and points are packed as level × 10000 + points so that one list compare
                // checks both; level 2 at 60 points gives 20060.
                announced.add(intent.getIntExtra("iLevel", 0) * 10000 + intent.getIntExtra("iUserPoints", 0));
            }
        }, new IntentFilter("msg_LevelUp"));
        // The first 30 stays at level 1, the second reaches 60 and level 2, and 250 more reaches
        // 310 and level 4, announced once with level 3 skipped.
        RewardsSystemMethods.givePoints(30, c);
        RewardsSystemMethods.givePoints(30, c);
        RewardsSystemMethods.givePoints(250, c);
        assertEquals(25, RewardsSystemMethods.giveBadge("Team Leader", c));
        // A second award of the same badge returns 0 and pays nothing.
        assertEquals(0, RewardsSystemMethods.giveBadge("Team Leader", c));
        // LocalBroadcastManager delivers on the main looper, so announced is compared only after
        // the settle step.
        idleUntil(() -> true);
        assertEquals(List.of(2 * 10000 + 60, 4 * 10000 + 310), announced);
        UserReward r = new UserReward(c, ScriptureBrain.getInstance(c).sUserName);
        // 335 = 310 + 25 from Team Leader, and the level stays at 4.
        assertEquals("335", r.STPoints.toString());
        assertEquals("4", r.STLevel.toString());
    }

    // A paid web user: Home and Stats show the rank from the server, and the leaderboard lists the synced users
    @Test
    public void rankingsListSyncedUsersForPaidUser() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ScriptureBrain brain = ScriptureBrain.getInstance(c);
        // Each registration makes that email the app's user, so its points are given and synced
        // before the next email. The second one, me@, is the user left signed in.
        for (String email : new String[]{"top@stats.example", "me@stats.example"}) {
            brain.registerUser(email, "", AccountsTest.register(email, "secret1"));
            // top gets 90 and me gets 40, which gives the ranks 1 and 2 asserted below.
            RewardsSystemMethods.givePoints(email.startsWith("top") ? 90 : 40, c);
            assertTrue(brain.syncDB(c));
        }
        // The purchase state the licence check reads
        DBAccess.getInstance(c).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL WHERE UserName = ?", new String[]{brain.sUserName});
        // Built after the purchase row is updated, so the screen reads the user as paid.
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        a.findViewById(R.id.action_home).performClick();
        idleUntil(() -> true);
        TextView homeStats = ((ViewGroup) a.findViewById(R.id.menuContainer)).getChildAt(3).findViewById(R.id.tvInformation);
        // The rank arrives from the server in the background, so await polls for the text rather
        // than taking one settle step.
        AccountsTest.await(() -> homeStats.getText().toString().endsWith("| Rank 2"));
        ListView menu = openStats().findViewById(R.id.lvStatsMenu);
        AccountsTest.await(() -> rowInfo(menu, 2).equals("Rank 2"));
        // Position 2 is the rankings row; a null view is enough for the click listener here.
        menu.performItemClick(null, 2, 2);
        idleUntil(() -> current() instanceof FragRankings);
        ListView list = current().getView().findViewById(android.R.id.list);
        AccountsTest.await(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("1|90", text(first, R.id.tvRanking) + "|" + text(first, R.id.tvPoints));
        assertEquals("2|40", text(second, R.id.tvRanking) + "|" + text(second, R.id.tvPoints));
        // the user's own row in full green, the others half transparent
        assertEquals(Utilities.getColorGreenSoft(), ((ColorDrawable) second.getBackground()).getColor());
        // 0x80 is an alpha of 128 out of 255, which is half transparency. >>> 24 moves the ARGB
        // colour's alpha byte down without sign extension.
        assertEquals(0x80, ((ColorDrawable) first.getBackground()).getColor() >>> 24);
    }
}
