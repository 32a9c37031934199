/*
 * Robolectric tests that drive ActivityMain from Home's Settings cell to the account rows:
 * password recovery, a new local profile, switching to a stored web profile, the accounts list,
 * and sharing a lifetime licence with a local profile up to its cap. The class starts the web
 * service from AccountsTest once before its tests and stops it after them. Each test marks
 * onboarding as done, so the activity opens on its tabs. openSetting builds a fresh activity into
 * field a, which active() and the assertions then read. tapRow and tapCheckBox find a row by its
 * text, click it and wait through idleUntil.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.AccountsTest.await;
import static com.welvanex.fenvomex.AccountsTest.register;
import static com.welvanex.fenvomex.FlashCardsTest.current;
import static com.welvanex.fenvomex.FlashCardsTest.idleUntil;
import static com.welvanex.fenvomex.FlashCardsTest.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.UserReward;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs C5–C7 and C9: forgot password, a new local profile, switching profiles, sharing a lifetime licence. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * Holds the activity from the latest openSetting call, so a test must call openSetting before
     * it uses active() or reads views.
     */
    ActivityMain a;

    /**
     * Runs once for the class. The users that register() creates in the tests live on this server
     * until stopServer runs after the last test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AccountsTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AccountsTest.stopServer();
    }

    /**
     * Runs before every test. With this flag false, a new ActivityMain starts on onboarding
     * instead, as resetAppReturnsToOnboarding in SettingsTest shows.
     */
    @Before
    public void pastOnboarding() {
        Preferences.putBoolean("is_on_boarding_done", true);
    }

    /**
     * Tests use the app-wide brain to register, create and log in users before any activity
     * exists, so it is fetched with the Robolectric application rather than with a.
     */
    private static ScriptureBrain brain() {
        return ScriptureBrain.getInstance(RuntimeEnvironment.getApplication());
    }

    // Home -> Settings cell -> the row with this title
    private void openSetting(int title) {
        // setup() runs the new activity through creation, start and resume, so its views can be
        // found and clicked right away. Each call replaces the one stored in a.
        a = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        a.findViewById(R.id.action_home).performClick();
        idleUntil(() -> true);
        ((ViewGroup) a.findViewById(R.id.menuContainer)).getChildAt(4).performClick();
        idleUntil(() -> true);
        // The row title comes from string resources, so the match follows whatever text the app
        // shows. The list belongs to the fragment that current() returns once the tap has settled.
        tapRow(current().getView().findViewById(R.id.listView), a.getString(title));
    }

    /**
     * Builds every row afresh with getView(i, null, list) instead of reading the list's children,
     * so rows that were never laid out can still match. The first row holding the text wins. When
     * no row matches, it throws an AssertionError that names the text.
     */
    private void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (AccountsTest.withText(row, text) != null) {
                // Passes the position as the id as well, because the tests click rows by position
                // only.
                list.performItemClick(row, i, i);
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Reads the user name from the iPhoneUsers row whose activeUser flag is 1. This shows what is
     * stored in the database, separately from brain().sUserName.
     */
    private String active() {
        return DBAccess.getInstance(a).getStringForQuery("SELECT userName FROM iPhoneUsers WHERE activeUser = 1");
    }

    @Test
    public void forgotPasswordOpensRecoveryPage() {
        openSetting(R.string.settings_menu_login);
        EditText email = a.findViewById(R.id.txtEmail);
        // The first tap, with the field empty, must set the field's error "Can not be empty"
        // before any address is used.
        a.findViewById(R.id.btnForgotPass).performClick();
        assertEquals("Can not be empty", email.getError().toString());
        email.setText("ann@mail.example");
        a.findViewById(R.id.btnForgotPass).performClick();
        // The second tap opens the recovery page as an ACTION_VIEW intent whose URL ends in the
        // typed address, which is checked as the next activity started.
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://typing-app.example/password/recover/ann@mail.example", browse.getDataString());
    }

    @Test
    public void createLocalProfileAndRestart() {
        openSetting(R.string.settings_menu_login);
        String first = active();
        // Create shows a warning dialog first; the profile is made only after its continue button
        // is tapped.
        a.findViewById(R.id.btnCreate).performClick();
        tapDialogButton(a.getString(R.string.register_warning_continue));
        // Continuing finishes this activity and starts ActivityMain again, as a restart would.
        assertTrue(a.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Two profiles now exist: the one the app started with and the new one.
        assertEquals(2, DBAccess.getInstance(a).GetRecordCount("SELECT count(*) FROM iPhoneUsers", true));
        // The new active profile has a 36-character name that differs from the name read before
        // the tap.
        assertEquals(36, active().length());
        assertTrue(!first.equals(active()));
    }

    @Test
    public void switchToStoredProfileThenSync() throws Exception {
        brain().registerUser("switch@mail.example", "Ann", register("switch@mail.example", "secret1"));
        // After this line the list holds two profiles: the registered web user and the local one.
        brain().createIPhoneUser(); // a local profile, now the active one
        openSetting(R.string.settings_menu_change);
        assertTrue(current() instanceof FragChangeAccounts);
        ListView list = current().getView().findViewById(android.R.id.list);
        // The accounts list fills after the screen opens, so the test waits until both profiles
        // are shown before tapping.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        tapRow(list, "switch@mail.example");
        // the switch ends when its sync is done and the dialog closes; a sync still running would rebuild the tabs during the next test
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // One DBSync row for the chosen user shows that the switch ran a sync for it.
        assertEquals(1, DBAccess.getInstance(a).GetRecordCount("SELECT count(*) FROM DBSync WHERE userName = 'switch@mail.example'", true));
        assertEquals("switch@mail.example", active());
        // Both the stored activeUser flag and the brain's in-memory name must point at the chosen
        // user.
        assertEquals("switch@mail.example", brain().sUserName);
    }

    // A profile that never logged in is listed as unidentified; the last row opens the login screen
    @Test
    public void changeAccountsListsUnidentifiedProfileAndOffersLogin() {
        // Two local profiles that have never logged in, so no row of the list can show an email
        // address.
        brain().createIPhoneUser();
        brain().createIPhoneUser();
        openSetting(R.string.settings_menu_change);
        ListView list = current().getView().findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        // Row 0 is built fresh and must carry the unidentified label.
        assertTrue(AccountsTest.withText(list.getAdapter().getView(0, null, list), a.getString(R.string.change_unidentified)) != null);
        tapRow(list, a.getString(R.string.change_nickname));
        assertTrue(current() instanceof FragLogin);
    }

    @Test
    public void shareLifetimeLicenceWithLocalAccount() throws Exception {
        brain().registerUser("family@mail.example", "Ann", register("family@mail.example", "secret1"));
        // createIPhoneUser leaves the new local profile active, so its name is saved before
        // logging back in as the buyer.
        brain().createIPhoneUser();
        String local = brain().sUserName;
        brain().loginUserWithUserName("family@mail.example");
        // What a lifetime purchase leaves for the web user
        DBAccess.getInstance(RuntimeEnvironment.getApplication()).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL WHERE UserName = ?", new String[]{"family@mail.example"});
        openSetting(R.string.settings_menu_pro);
        ListView list = current().getView().findViewById(R.id.list);
        // Waits for the Pro accounts list to show all four rows before looking for the local
        // profile's checkbox.
        idleUntil(() -> list.getAdapter().getCount() == 4);
        // Ticking the local profile's box shares the buyer's package with it.
        tapCheckBox(list, local);
        // The local profile's reward row now holds a copy of the package, names the buyer as its
        // parent and is flagged as a family account, while the buyer's LicensesShared count rises
        // from 0 to 1.
        UserReward shared = new UserReward(a, local);
        assertEquals("lifetime", shared.PackageName.toString());
        assertEquals("family@mail.example", shared.ParentUserName.toString());
        assertEquals("1", shared.FamilyAccount.toString());
        assertEquals("1", new UserReward(a, "family@mail.example").LicensesShared.toString());
        // The licence check runs as the local profile. The test then logs back in as the buyer, so
        // the untick below is made by the owner of the licence.
        brain().loginUserWithUserName(local);
        assertTrue(Utilities.isLicensed(a));
        brain().loginUserWithUserName("family@mail.example");

        // The same list is reused; tapCheckBox builds the rows again, so the box reflects the
        // current share.
        tapCheckBox(list, local); // taken back
        // Taking the share back leaves an empty package name, not "free", and the buyer's count
        // drops back to 0.
        assertEquals("", new UserReward(a, local).PackageName.toString());
        assertEquals("0", new UserReward(a, "family@mail.example").LicensesShared.toString());
    }

    // An unpaid web user holds no licence: logging in from it to an account without a package passes nothing on
    @Test
    public void unpaidWebUserTransfersNothingAtLogin() throws Exception {
        brain().registerUser("second@mail.example", "Bob", register("second@mail.example", "secret1"));
        // What a shared licence taken back leaves
        DBAccess.getInstance(RuntimeEnvironment.getApplication()).executeSQL("UPDATE UserRewards SET PackageName = '' WHERE UserName = ?", new String[]{"second@mail.example"});
        // Registering this second user afterwards makes it the user who is signed in when the
        // login screen opens.
        brain().registerUser("unpaid@mail.example", "Ann", register("unpaid@mail.example", "secret1"));
        openSetting(R.string.settings_menu_account);
        ((EditText) a.findViewById(R.id.txtEmail)).setText("second@mail.example");
        ((EditText) a.findViewById(R.id.txtPassword)).setText("secret1");
        // Logs in from the unpaid user to the first user, whose package was emptied above.
        a.findViewById(R.id.btnLogin).performClick();
        // A successful login finishes the activity, so the test waits for that before reading the
        // database.
        await(() -> a.isFinishing());
        assertEquals("second@mail.example", active());
        // Neither side records a share: the target is not a family account and the unpaid user's
        // count stays at 0.
        assertEquals("0", new UserReward(a, "second@mail.example").FamilyAccount.toString());
        assertEquals("0", new UserReward(a, "unpaid@mail.example").LicensesShared.toString());
    }

    // Four licences shared already: a fifth is refused and the box unticked; the buyer's own row cannot be unticked
    @Test
    public void fifthSharedLicenceIsRefused() throws Exception {
        brain().registerUser("full@mail.example", "Ann", register("full@mail.example", "secret1"));
        brain().createIPhoneUser();
        String local = brain().sUserName;
        brain().loginUserWithUserName("full@mail.example");
        // LicensesShared = 4 fills the cap, so any further share has to be refused.
        DBAccess.getInstance(RuntimeEnvironment.getApplication()).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL, LicensesShared = 4 WHERE UserName = ?", new String[]{"full@mail.example"});
        openSetting(R.string.settings_menu_pro);
        ListView list = current().getView().findViewById(R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 4);
        // Row 0 holds the buyer's own box, which is disabled so it cannot be unticked.
        assertTrue(!((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox)).isEnabled());
        // The refused tap leaves the box unticked and shows the no-licences dialog. The local
        // profile keeps "free" and the count stays at 4.
        CheckBox box = tapCheckBox(list, local);
        assertTrue(!box.isChecked());
        assertTrue(FlashCardsTest.dialogText().contains(a.getString(R.string.pro_no_licenses_title)));
        assertEquals("free", new UserReward(a, local).PackageName.toString());
        assertEquals("4", new UserReward(a, "full@mail.example").LicensesShared.toString());
    }

    /**
     * Matches on the checkbox's own text and clicks the box, not the row, then returns it so the
     * caller can check its state. contentEquals compares the CharSequence from getText by its
     * characters, whatever type getText returns. When no box matches, it throws an AssertionError
     * naming the text.
     */
    private CheckBox tapCheckBox(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            CheckBox box = row.findViewById(R.id.checkBox);
            if (text.contentEquals(box.getText())) {
                box.performClick();
                idleUntil(() -> true);
                return box;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
