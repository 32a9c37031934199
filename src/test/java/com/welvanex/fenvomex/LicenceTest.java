/*
 * Checks Utilities.isLicensed and isPro against purchase state written straight into the
 * UserRewards and Subscriptions tables of the signed-in device user. Each step writes rows, clears
 * the status caches, and asks again. Rows written by one step stay for the later ones.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvanex.android.extensions.Preferences;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private ActivityMain a;

    /** Writes purchase state as a purchase or a sync would, then asks the licence check. */
    private boolean licensedAfter(String sql, String... args) {
        DBAccess.getInstance(a).executeSQL(sql, args);
        // Without clearing the caches, isLicensed could answer from a result computed before the
        // write.
        SubscriptionStatusManager.clearAllProStatusCaches(a);
        return Utilities.isLicensed(a);
    }

    private static String days(int n) {
        // Dates are formatted with Utilities.getStringFromDateTime, so they are stored in the
        // format the app reads back; n is an offset in days from now.
        return Utilities.getStringFromDateTime(DateTime.now().plusDays(n));
    }

    @Test
    public void licenceFollowsStoredPurchaseState() {
        Preferences.putBoolean("is_on_boarding_done", true);
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String user = ScriptureBrain.getInstance(a).sUserName;
        assertFalse(Utilities.isLicensed(a)); // a fresh install is unpaid
        assertFalse(Utilities.isPro(a));

        String pkg = "UPDATE UserRewards SET PackageName = ?, PackageEndDate = ? WHERE UserName = ?";
        assertTrue(licensedAfter("UPDATE UserRewards SET PackageName = 'lifetime2', PackageEndDate = NULL WHERE UserName = ?", user));
        assertTrue(Utilities.isPro(a));
        assertFalse(licensedAfter(pkg, "pro", days(-1), user)); // expired
        assertTrue(licensedAfter(pkg, "pro", days(30), user));
        assertFalse(licensedAfter(pkg, "lifetime", "someday", user)); // unreadable end date
        // From here the package is "free", so the subscription results below depend only on the
        // Subscriptions rows.
        assertFalse(licensedAfter(pkg, "free", "", user));

        String sub = "INSERT INTO Subscriptions (SubscriptionId, UserName, ProductId, PurchaseDate, ExpirationDate, Platform, CreatedOn, ModifiedOn) VALUES (?, ?, ?, ?, ?, 'android', ?, ?)";
        // S1 and S2 stay in the table: the lapsed row and another user's row are present during
        // the later checks too, and neither licenses the user.
        assertFalse(licensedAfter(sub, "S1", user, "sub_bible_memory_pro:monthly", days(-40), days(-10), days(-40), days(-40))); // lapsed
        assertFalse(licensedAfter(sub, "S2", "someone else", "sub_bible_memory_pro:monthly", days(-1), days(29), days(-1), days(-1)));
        assertTrue(licensedAfter(sub, "S3", user, "sub_bible_memory_pro:yearly", days(-1), days(364), days(-1), days(-1)));
        // Once S3 has expired, nothing left licenses the user, which confirms that S3 alone caused
        // the true result above.
        assertFalse(licensedAfter("UPDATE Subscriptions SET ExpirationDate = ? WHERE SubscriptionId = 'S3'", days(-1)));
    }
}
