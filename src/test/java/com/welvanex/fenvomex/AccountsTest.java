/*
 * Drives the login, sign-up and profile screens of ActivityMain under Robolectric, against a local
 * HTTP server that the class starts once and points the app at through the fenvomex.host system
 * property. Each test builds a fresh activity, types into the form and taps a button. It then
 * calls await to pump the main looper until the network work reports back, and reads the stored
 * account from the iPhoneUsers and DBSync tables. The server is shared by every test, so each test
 * uses its own e-mail address.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WebServiceStandIn;

/** Jobs C1–C4: log in and sign up with an e-mail on FragLogin, as onboarding reaches it, against the web-service stand-in; its Facebook and Google buttons. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Shared by all tests in the class; started before the first test and stopped after the last.
     */
    static WebServiceStandIn server;
    ActivityMain activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, so getBaseUrl, not a fixed address, carries
        // the port the app must use.
        server = WebServiceStandIn.start(0);
        // Set before any activity is built, so the host is in place before the first request the
        // tests trigger.
        System.setProperty("fenvomex.host", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // Idles the main looper until the background work the screen started has come back
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, roughly ten seconds, after which the assertTrue below fails
        // the test instead of letting it hang. Idling runs posted main-thread callbacks, and the
        // sleep gives background threads time between rounds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    // The view under root showing this text
    static View withText(View root, CharSequence text) {
        // Compares string content, so a styled resource text still matches a plain string.
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString()))
            return root;
        // Depth-first over the children; the first child whose subtree matches is searched again
        // to return the matching view.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            if (withText(((ViewGroup) root).getChildAt(i), text) != null)
                return withText(((ViewGroup) root).getChildAt(i), text);
        // Null when nothing in the subtree shows the text, including a root that is neither a
        // TextView nor a ViewGroup.
        return null;
    }

    static String register(String email, String password) {
        // Creates the account directly on the server, bypassing the UI, and returns the response
        // body, which the tests use as the account's auth code. The values are not URL-encoded, so
        // the addresses used here contain no reserved characters.
        return Utilities.getStringFromURL(server.getBaseUrl() + "/ScriptureRegistration.axd?email=" + email + "&password=" + password + "&nickname=Ann");
    }

    // Welcome screen -> "Log in" -> FragLogin with the e-mail and password typed in
    private void openLogin(String email, String password) {
        // A fresh activity starts on the welcome screen, whose btn_login leads to FragLogin.
        activity = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Idling commits the first fragment before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_login).performClick();
        // Needed again so FragLogin's fields exist before they are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
    }

    private String activeUser(String column) {
        // Reads one column of the row flagged activeUser = 1; column is pasted into the SQL as
        // given, so callers pass only known column names.
        return DBAccess.getInstance(activity).getStringForQuery("SELECT " + column + " FROM iPhoneUsers WHERE activeUser = 1");
    }

    @Test
    public void loginWithEmail() throws Exception {
        String authCode = register("login@mail.example", "secret1");
        openLogin("Login@mail.example", "secret1");
        activity.findViewById(R.id.btnLogin).performClick();
        // A successful login finishes the activity.
        await(() -> activity.isFinishing());
        assertEquals("login@mail.example", activeUser("userName"));
        assertEquals(authCode, activeUser("authCode"));
        // Exactly one DBSync row for the user shows that the login also set up syncing.
        assertEquals(1, DBAccess.getInstance(activity).GetRecordCount("SELECT count(*) FROM DBSync WHERE userName = 'login@mail.example'", true));
    }

    @Test
    public void loginWithWrongPasswordIsRefused() throws Exception {
        register("wrong@mail.example", "secret1");
        openLogin("wrong@mail.example", "secret2");
        activity.findViewById(R.id.btnLogin).performClick();
        // A refused login shows a dialog holding login_error; the null check first covers the
        // rounds before any dialog exists.
        await(() -> ShadowDialog.getLatestDialog() != null && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getText(R.string.login_error)) != null);
        // A refused login must not create a local user row.
        assertEquals(0, DBAccess.getInstance(activity).GetRecordCount("SELECT count(*) FROM iPhoneUsers WHERE userName = 'wrong@mail.example'", true));
    }

    // Job C3: the Facebook button starts the Facebook SDK's login activity
    @Test
    public void facebookLoginStartsFacebookActivity() {
        openLogin("", "");
        activity.findViewById(R.id.btnFacebook).performClick();
        // Only the start intent is checked; Robolectric records the intent but does not launch the
        // activity.
        assertEquals("com.facebook.FacebookActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Job C4: the Google button starts Google's sign-in activity
    @Test
    public void googleSignInStartsSignInActivity() {
        openLogin("", "");
        activity.findViewById(R.id.btnGoogle).performClick();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Sign up -> display name dialog -> OK: the account the server made is stored, synced and onboarding ends
    private void signUp(String email) {
        openLogin(email, "secret1");
        activity.findViewById(R.id.btnSignUp).performClick();
        // The display-name form is addressed by child position: index 2 is filled as the name and
        // index 3 is clicked as OK, so reordering that layout breaks this helper.
        ViewGroup form = (ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        ((EditText) form.getChildAt(2)).setText("Ann");
        form.getChildAt(3).performClick();
    }

    @Test
    public void signUpWithEmail() throws Exception {
        signUp("new@mail.example");
        await(() -> activity.isFinishing());
        assertEquals("new@mail.example", activeUser("userName"));
        assertEquals("Ann", activeUser("nickName"));
        // The server's generated auth code is 36 characters, not an empty or error reply.
        assertEquals(36, activeUser("authCode").length());
        assertEquals(1, DBAccess.getInstance(activity).GetRecordCount("SELECT count(*) FROM DBSync WHERE userName = 'new@mail.example'", true));
    }

    // Settings -> Profile: the server's profile is shown, and a new display name is saved there and on the device
    @Test
    public void editWebProfile() throws Exception {
        // Registers on the server and locally through ScriptureBrain, so the profile screen opens
        // for a signed-in web user without passing through FragLogin.
        ScriptureBrain.getInstance(RuntimeEnvironment.getApplication()).registerUser("profile@mail.example", "Ann", register("profile@mail.example", "secret1"));
        activity = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        FragProfile profile = new FragProfile();
        Utilities.transact(profile);
        EditText name = activity.findViewById(R.id.txtDisplayName);
        // The display name comes from the server, so the test waits until the field is filled.
        await(() -> name.getText().toString().equals("Ann"));
        assertEquals("profile@mail.example", ((EditText) activity.findViewById(R.id.txtEmailAddress)).getText().toString());
        name.setText("Bob");
        profile.saveChanges();
        await(() -> "Bob".equals(activeUser("nickName")));
        // The server's login reply is comma-separated with the nickname second, so "Bob" there
        // proves that the change reached the server.
        assertEquals("Bob", Utilities.getStringFromURL(server.getBaseUrl() + "/ScriptureLogin.axd?email=profile@mail.example&password=secret1").split(",")[1]);
    }

    @Test
    public void signUpWithTakenEmailIsRefused() throws Exception {
        register("taken@mail.example", "secret1");
        signUp("taken@mail.example");
        // Two string resources are joined by spaces around the address, because the expected text
        // must equal one TextView's whole text.
        String message = activity.getString(R.string.brain_error_email_exists) + " taken@mail.example " + activity.getString(R.string.brain_error_select_login);
        // Unlike the wrong-password test, no null guard: the sign-up dialog already exists, so
        // getLatestDialog is not null.
        await(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null);
        assertEquals(0, DBAccess.getInstance(activity).GetRecordCount("SELECT count(*) FROM iPhoneUsers WHERE userName = 'taken@mail.example'", true));
    }
}
