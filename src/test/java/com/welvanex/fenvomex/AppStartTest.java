/*
 * Starts the launcher activity with onboarding done and checks that the app's billing manager
 * reports billing unavailable. Restore on the upgrade screen must then open a new dialog with the
 * store-unavailable error, and the user must stay unlicensed. It borrows FlashCardsTest's helpers
 * to idle the looper and read the current fragment and dialog text.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.welvanex.AppController;
import com.welvanex.android.extensions.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithBillingThatAnswersUnpaid() {
        Preferences.putBoolean("is_on_boarding_done", true);
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // An always-true condition idles the looper once, so the work posted by startup runs.
        FlashCardsTest.idleUntil(() -> true);
        assertNotNull(AppController.mBillingManager); // set up by the application, no Play service here
        assertFalse(AppController.mBillingManager.isBillingAvailable());

        a.findViewById(R.id.action_home).performClick();
        FlashCardsTest.idleUntil(() -> true);
        a.findViewById(R.id.ivUpgradeLogo).performClick(); // the Lite logo of an unpaid user
        FlashCardsTest.idleUntil(() -> true);
        assertTrue(FlashCardsTest.current() instanceof FragSubscriptionUpgrade);

        // The dialog shown before the tap is kept, so the check below can tell that restore opened
        // a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.restore_button).performClick();
        FlashCardsTest.idleUntil(() -> true);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error != before && error.isShowing());
        assertTrue(FlashCardsTest.dialogText().contains("Store is not available."));
        assertFalse(Utilities.isLicensed(a));
    }
}
