/*
 * Tests ActivityMain's frame: reselecting a tab clears its stack, Back on a tab's root goes to
 * Home, a large landscape screen shows a side panel of due verses that opens one for memorizing,
 * and the bottom house ad shows for an unpaid user and opens the upgrade screen. Each test marks
 * onboarding done, then start() builds a fresh activity into a. tap() clicks a view by id and
 * waits through idleUntil.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.FlashCardsTest.current;
import static com.welvanex.fenvomex.FlashCardsTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvanex.android.extensions.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Jobs A2–A4: tab reselect and Back, the tablet side panel, house ads. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    ActivityMain a;

    @Before
    public void pastOnboarding() {
        Preferences.putBoolean("is_on_boarding_done", true);
    }

    private void start() {
        // Builds a new activity on every call. The ad test relies on this, as it starts again
        // after changing the purchase state.
        a = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idleUntil(() -> true);
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        idleUntil(() -> true);
    }

    @Test
    public void reselectTabClearsStackAndBackOnTabRootGoesHome() {
        start();
        tap(R.id.action_home);
        ((ViewGroup) a.findViewById(R.id.menuContainer)).getChildAt(3).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof FragStats);
        // Tapping Home while already on it clears the pushed FragStats and shows the main menu
        // again.
        tap(R.id.action_home); // the current tab again
        assertTrue(current() instanceof FragMainMenu);

        tap(R.id.action_groups);
        // Back on the Groups tab's root selects Home and shows its main menu, rather than leaving
        // the activity.
        a.onBackPressed();
        idleUntil(() -> true);
        assertEquals(R.id.action_home, ((BottomNavigationView) a.findViewById(R.id.navigation)).getSelectedItemId());
        assertTrue(current() instanceof FragMainMenu);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = {ShellTest.RealTabHost.class, ShellTest.RealTabSpec.class})
    public void tabletSidePanelDueVerseOpensMemorize() {
        start();
        // Utilities.getEmptyGuid() is passed as the collection, and the last argument "1" makes
        // the verse due.
        String guid = FlashCardsTest.verse(a, Utilities.getEmptyGuid(), "35", "Jesus wept.", "1");
        // The verse is added after the activity has started, so the broadcast tells the side panel
        // to load it.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("msg_VerseEdited"));
        ListView due = a.findViewById(R.id.lvReview);
        assertEquals(View.VISIBLE, a.findViewById(R.id.frameLeft).getVisibility());
        idleUntil(() -> due.getAdapter().getCount() > 0);
        due.performItemClick(due.getAdapter().getView(0, null, due), 0, 0);
        idleUntil(() -> true);
        assertTrue(current() instanceof FragMemorize);
        // Tapping the due row opens FragMemorize with that verse's guid in its arguments and
        // selects the Review tab.
        assertEquals(guid, current().getArguments().getString("memoryVerseGuid"));
        assertEquals(R.id.action_review, ((BottomNavigationView) a.findViewById(R.id.navigation)).getSelectedItemId());
    }

    /** Robolectric's own TabHost shadows make no tab views; these let the real TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    public void houseAdsForUnpaidOpenUpgradeAndNotForPaid() {
        start();
        // A new user holds no package, so the bottom ad is visible, and tapping it opens the
        // upgrade screen.
        assertEquals(View.VISIBLE, a.findViewById(R.id.vsBottomAd).getVisibility());
        tap(R.id.vsBottomAd);
        assertTrue(current() instanceof FragSubscriptionUpgrade);

        // The purchase state a lifetime purchase leaves, then the app started again
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL WHERE UserName = ?",
                new String[]{ScriptureBrain.getInstance(RuntimeEnvironment.getApplication()).sUserName});
        // Clears the cached pro status so the restarted activity reads the lifetime package. The
        // new activity then hides the ad.
        SubscriptionStatusManager.clearAllProStatusCaches(a);
        start();
        assertEquals(View.GONE, a.findViewById(R.id.vsBottomAd).getVisibility());
    }
}
