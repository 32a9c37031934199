/*
 * Drives ActivityMain to the upgrade and Stats screens and checks plan texts, purchase refusal and
 * licence state when no Play billing service is present. Purchases are simulated by playReports,
 * which builds a Purchase from JSON and hands it by reflection to onPurchasesUpdated on
 * AppController.mBillingManager, so the app's own handling writes UserRewards and Subscriptions.
 * Results are checked through Utilities.isLicensed and isPro, SubscriptionStatusManager and SQL
 * counts. Every test except followUpTrialIsRefusedWithoutPlay first calls home(), which marks
 * onboarding done, fills c and a, and opens Home.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.welvanex.AppController;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.fenvomex.onboarding.FragWelcome;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;

/** Jobs V1–V4. V5 (Amazon IAP) is left out: only the unreached FragUpgrade uses it. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * Kept so that lapsedSubscriptionIsUnpaidAfterResume can pause, stop, restart and resume the
     * same activity.
     */
    private ActivityController<ActivityMain> c;
    private ActivityMain a;

    private void home() {
        Preferences.putBoolean("is_on_boarding_done", true);
        c = Robolectric.buildActivity(ActivityMain.class).setup();
        a = c.get();
        tap(R.id.action_home);
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        // Each tap is followed by a settle step, so the next lookup sees the screen the click
        // opened.
        FlashCardsTest.idleUntil(() -> true);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int count(String sql) {
        return DBAccess.getInstance(a).GetRecordCount(sql, true);
    }

    private String user() {
        return ScriptureBrain.getInstance(a).sUserName;
    }

    /** What Play's purchase callback hands BillingManager, built by the test. */
    private static void playReports(String productId, String orderId, int state) throws Exception {
        // The purchaseToken is derived from orderId, so reporting one order twice carries the same
        // token. A purchaseState of 0 is reported as bought and 4 as pending.
        Purchase p = new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.welvanex.fenvomex\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + state + ",\"purchaseToken\":\"t-" + orderId + "\",\"acknowledged\":false}", "signature");
        // Calls the listener method by reflection with an OK BillingResult, so no BillingClient
        // connection is needed.
        ReflectionHelpers.callInstanceMethod(AppController.mBillingManager, "onPurchasesUpdated",
                ClassParameter.from(BillingResult.class, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()),
                ClassParameter.from(List.class, Collections.singletonList(p)));
        FlashCardsTest.idleUntil(() -> true);
    }

    // Home logo -> plans, lifetime first then yearly; buying without a Play service is refused
    @Test
    public void upgradeScreenShowsPlansAndRefusesPurchase() {
        home();
        tap(R.id.ivUpgradeLogo);
        assertTrue(FlashCardsTest.current() instanceof FragSubscriptionUpgrade);
        // The lifetime segment shows first, so the Pro card and the one-time prices appear before
        // any tap.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pro_plan_card).getVisibility());
        assertEquals("$19.99 one-time purchase", text(R.id.pro_plan_subtitle));
        assertEquals("$99.99 one-time purchase", text(R.id.intelligence_plan_pricing));
        assertEquals("Get Bible Memory PRO + Intelligence", text(R.id.action_button));

        tap(R.id.segment_yearly);
        assertEquals("$9.99/year", text(R.id.pro_plan_subtitle));
        assertEquals("$49.99/year 7-DAY FREE TRIAL", text(R.id.intelligence_plan_pricing));
        assertEquals("Get Bible Memory PRO", text(R.id.action_button));

        // With no Play service the purchase is refused with the store message; the screen stays
        // put and nothing is recorded.
        tap(R.id.action_button);
        assertTrue(FlashCardsTest.dialogText().contains("Store is not available."));
        assertTrue(FlashCardsTest.current() instanceof FragSubscriptionUpgrade);
        assertFalse(Utilities.isLicensed(a));
        assertEquals(0, count("SELECT count(*) FROM Subscriptions"));
    }

    @Test
    public void upgradeScreenOffersProUsersIntelligenceOnly() {
        home();
        // Marks the user as lifetime Pro directly, then clears the cached Pro answers so the new
        // row is read rather than a cached unpaid answer.
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL WHERE UserName = ?", new String[]{user()});
        SubscriptionStatusManager.clearAllProStatusCaches(a);
        // The plans screen is opened with a new fragment rather than the logo tap, so it reads the
        // Pro status that was just written.
        Utilities.transact(new FragSubscriptionUpgrade());
        FlashCardsTest.idleUntil(() -> true);
        assertEquals(View.GONE, a.findViewById(R.id.pro_plan_card).getVisibility());
        assertEquals("$49.99/year 7-DAY FREE TRIAL", text(R.id.intelligence_plan_pricing));
        assertEquals("Get Bible Memory PRO + Intelligence", text(R.id.action_button));
    }

    // Onboarding: skip -> close the plans -> the follow-up offer's free trial, refused without Play
    @Test
    public void followUpTrialIsRefusedWithoutPlay() {
        // An ACTION_MAIN intent with no onboarding preference set makes the welcome screen the
        // first fragment.
        a = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        FlashCardsTest.idleUntil(() -> true);
        assertTrue(FlashCardsTest.current() instanceof FragWelcome);
        tap(R.id.btn_skip_to_app);
        tap(R.id.btn_close_onboarding);
        assertEquals("Start Free Trial — 7 Days\nThen $49.99/year", text(R.id.btn_free_trial));

        tap(R.id.btn_free_trial);
        // The refusal message names the product id and offer that were tried.
        assertTrue(FlashCardsTest.dialogText().contains("sub_bible_memory_pro_bible_intelligence:yearly2"));
        assertTrue(FlashCardsTest.dialogText().contains(a.getString(R.string.upgrade_fail_msg)));
        assertFalse(Utilities.isLicensed(a));
        assertEquals(0, count("SELECT count(*) FROM Subscriptions"));
    }

    // Play reports a bought Pro + Intelligence lifetime: the code's own purchase handling grants it
    @Test
    public void grantPurchaseReportedByPlay() throws Exception {
        home();
        playReports("bible_memory_pro_bible_intelligence_lifetime", "GPA.1", 0);
        assertEquals("lifetime", Query.SELECT("PackageName").FROM("UserRewards").WHERE("UserName", user()).ExecuteString(a));
        // An expiration date more than 99 years ahead is how the lifetime grant appears in
        // Subscriptions.
        assertEquals(1, DBAccess.getInstance(a).GetRecordCount("SELECT count(*) FROM Subscriptions WHERE ProductId = 'bible_memory_pro_bible_intelligence_lifetime' AND OriginalTransactionId = 'GPA.1'"
                + " AND ExpirationDate > ?", new String[]{Utilities.getStringFromDateTime(DateTime.now().plusYears(99))}, true));
        assertTrue(Utilities.isPro(a));
        assertTrue(Utilities.isLicensed(a));
        assertTrue(SubscriptionStatusManager.hasIntelligenceAccess(a));

        playReports("bible_memory_pro_bible_intelligence_lifetime", "GPA.1", 0); // the same order again
        // The repeated report leaves a single Subscriptions row, so the order is recorded once.
        assertEquals(1, count("SELECT count(*) FROM Subscriptions"));
    }

    // Stats -> history graph: unpaid, it asks to upgrade; once Play reports a bought Pro lifetime, the next tap opens it at once
    @Test
    public void lifetimePurchaseOpensLicensedScreenAtOnce() throws Exception {
        home();
        ((ViewGroup) a.findViewById(R.id.menuContainer)).getChildAt(3).performClick();
        FlashCardsTest.idleUntil(() -> true);
        ListView stats = a.findViewById(R.id.lvStatsMenu);
        // Row 1 of the Stats menu is the history graph; its row view is passed to the click
        // listener.
        stats.performItemClick(stats.getChildAt(1), 1, 1);
        assertTrue(FlashCardsTest.dialogText().contains(a.getString(R.string.stats_upgrade_btn)));
        // Declining leaves the user on Stats, so the same row can be tapped again after the
        // purchase.
        FlashCardsTest.tapDialogButton(a.getString(R.string.stats_upgrade_no));
        playReports("bible_memory_pro_lifetime", "GPA.6", 0);
        // No restart or cache clear comes between these steps, so the grant must take effect for
        // the very next gate.
        stats.performItemClick(stats.getChildAt(1), 1, 1);
        FlashCardsTest.idleUntil(() -> true);
        assertTrue(FlashCardsTest.current() instanceof FragHistoryGraph);
    }

    // Play reports the all-translations bundle with Pro: every translation licence, and Pro
    @Test
    public void grantUltimateBundleWithPro() throws Exception {
        home();
        // This one product id is expected to grant the eight translations checked below together
        // with Pro.
        playReports("smb_ultimate7_pro", "GPA.7", 0);
        assertTrue(RewardsSystemMethods.getLicensedBibles(new com.welvanex.dal.UserReward(a, user()))
                .containsAll(List.of("CSB", "ESV", "LSB", "NASB", "NASB2020", "NIV", "NKJV", "KJV")));
        assertTrue(Utilities.isLicensed(a));
    }

    // The person launched the yearly Pro plan; Play reports the subscription under its product id
    @Test
    public void grantYearlyProSubscription() throws Exception {
        home();
        // Sets the plan id recorded when a purchase flow starts, because Play reports only the
        // base product id; the row is then stored as sub_bible_memory_pro:yearly.
        ReflectionHelpers.setField(AppController.mBillingManager, "mPurchasedSku", "sub_bible_memory_pro:yearly");
        playReports("sub_bible_memory_pro", "GPA.5", 0);
        String expires = DBAccess.getInstance(a).getStringForQuery("SELECT ExpirationDate FROM Subscriptions WHERE ProductId = 'sub_bible_memory_pro:yearly'");
        // A yearly term comes to about 365 days from now; the 1.5-day tolerance allows for time of
        // day and rounding in daysBetweenFloat.
        assertEquals(365, Utilities.daysBetweenFloat(Utilities.getDateTime(), expires), 1.5f);
        assertTrue(Utilities.isLicensed(a));
        assertFalse(SubscriptionStatusManager.hasIntelligenceAccess(a));
    }

    @Test
    public void pendingOrForeignPurchasesGrantNothing() throws Exception {
        home();
        playReports("bible_memory_pro_lifetime", "GPA.2", 4); // pending: not paid yet
        // A product id the app does not know grants nothing.
        playReports("some_other_app_pro", "GPA.3", 0);
        assertFalse(Utilities.isLicensed(a));
        assertEquals(0, count("SELECT count(*) FROM Subscriptions"));
        // Neither report set PackageName to a paid value.
        assertEquals(0, count("SELECT count(*) FROM UserRewards WHERE PackageName IN ('lifetime', 'pro')"));

        playReports("bmb_esv", "GPA.4", 0); // a translation: its licence, not Pro
        // A translation product adds that Bible's licence but leaves the user unlicensed for Pro.
        assertTrue(RewardsSystemMethods.getLicensedBibles(new com.welvanex.dal.UserReward(a, user())).contains("ESV"));
        assertFalse(Utilities.isLicensed(a));
    }

    // A monthly subscription lapses while the app is away: back in it, the next gate asks to upgrade
    @Test
    public void lapsedSubscriptionIsUnpaidAfterResume() {
        home();
        // A monthly plan bought 29 days ago and expiring tomorrow, so it is licensed now.
        String sub = "INSERT INTO Subscriptions (SubscriptionId, UserName, ProductId, PurchaseDate, ExpirationDate, Platform, CreatedOn, ModifiedOn) VALUES ('S1', ?, 'sub_bible_memory_pro:monthly', ?, ?, 'Android', ?, ?)";
        String then = Utilities.getStringFromDateTime(DateTime.now().minusDays(29));
        DBAccess.getInstance(a).executeSQL(sub, new String[]{user(), then, Utilities.getStringFromDateTime(DateTime.now().plusDays(1)), then, then});
        // The cache is cleared so that isLicensed reads the inserted row.
        SubscriptionStatusManager.clearAllProStatusCaches(a);
        assertTrue(Utilities.isLicensed(a));

        // The activity goes to the background before its expiry is moved into the past.
        c.pause().stop();
        DBAccess.getInstance(a).executeSQL("UPDATE Subscriptions SET ExpirationDate = ? WHERE SubscriptionId = 'S1'", new String[]{Utilities.getStringFromDateTime(DateTime.now().minusMinutes(1))});
        a.getSharedPreferences("pro_status_cache", 0).edit() // two minutes away: the cached answer has aged
                .putLong("IsPro_" + user() + "_timestamp", System.currentTimeMillis() - 120000).commit();
        // Brings the same activity back to the foreground, as returning to the app does.
        c.restart().resume();
        tap(R.id.action_home);
        ((ViewGroup) a.findViewById(R.id.menuContainer)).getChildAt(3).performClick();
        FlashCardsTest.idleUntil(() -> true);
        ListView stats = a.findViewById(R.id.lvStatsMenu);
        stats.performItemClick(stats.getChildAt(1), 1, 1); // history graph
        FlashCardsTest.idleUntil(() -> true);
        // With the cached answer aged and the row expired, the gate now treats the user as unpaid.
        assertTrue(FlashCardsTest.dialogText().contains(a.getString(R.string.stats_upgrade_btn)));
        assertFalse(Utilities.isLicensed(a));
    }
}
