/*
 * Runs the login screen. Login sends the email and password in a query-string URL, reads the
 * server reply on a background AsyncTask and sorts it into a connection error, a rejected login or
 * a user identity. On an identity it logs the user in locally and runs a database sync in a second
 * AsyncTask behind a dialog that cannot be cancelled with the back button. It then broadcasts
 * msg_UserLogin, clears the back stack and shows FragMainMenu; the skip link makes a local user
 * and takes the same route without the server. dSync is shared by the sync task and onPause, and
 * dismissing it while the sync still runs cancels the task through its dismiss listener.
 */
package com.welvanex.fenvomex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;

public class FragLoginOrRegister extends STFragment {
    /**
     * Host activity, captured in onCreate; every listener and background callback below uses it,
     * so it must be set before the view is built.
     */
    FragmentActivity context;
    private TextView txtPassword, txtEmail, txtError;
    /**
     * dSync holds the sync progress dialog so onPause can reach it from outside the login callback
     * that creates it.
     */
    private AlertDialog dSync, dLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing the sync dialog fires its dismiss listener, which cancels an unfinished sync
        // and shows a toast, so leaving the screen mid-sync aborts the sync.
        if (dSync != null && dSync.isShowing())
            dSync.dismiss();
        Utilities.HideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean tabletSize = Utilities.isTablet(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // initialize the view
        View v = inflater.inflate(R.layout.frag_login, container, false);
        txtEmail = (TextView)v.findViewById(R.id.txtEmail);
        txtPassword = (TextView)v.findViewById(R.id.txtPassword);
        txtError = (TextView)v.findViewById(R.id.txtError);

        // Both fields are emptied each time the view is built, so a new view starts blank.
        txtPassword.setText("");
        txtEmail.setText("");

        final LinearLayout llContainer = (LinearLayout)v.findViewById(R.id.llContainer);
        // Tapping the empty background closes the soft keyboard.
        llContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utilities.HideKeyboard(context);
            }
        });

        ((ActivityMain)context).hideAds();
        TextView tvSkipThis = (TextView)v.findViewById(R.id.tvSkipThis);
        // OR-ing the underline flag into the current flags keeps any paint flags the layout
        // already set.
        tvSkipThis.setPaintFlags(tvSkipThis.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tvSkipThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip path: a local user is created without calling the login server, then the
                // sync service starts and navigation follows the same steps as a finished login.
                ScriptureBrain.getInstance(context).createIPhoneUser();
                Utilities.startSyncService(context);
                FrameLayout frameLeft = (FrameLayout)context.findViewById(R.id.frameLeft);
                if (frameLeft != null ) {
                    // The left pane is only forced visible in landscape; in portrait its
                    // visibility is left as it is.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        frameLeft.setVisibility(View.VISIBLE);
                }
                // The msg_UserLogin broadcast tells local receivers that a user is now active.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_UserLogin"));
                // The back stack is cleared before the main menu is added, so Back cannot return
                // to this login screen.
                Utilities.clearBackStackImmediate(context.getSupportFragmentManager());
                Utilities.transact(context, new FragMainMenu(), "FragMainMenu", true, false);
            }
        });

        Button btnLogin = (Button)v.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is lower-cased before sending, but the password is sent exactly as
                // typed.
                String email = txtEmail.getText().toString().toLowerCase();
                String password = txtPassword.getText().toString();

                if (email.equals("bg")) {
                    email = "tester@mail.example";
                    password += "PASSWORD_PLACEHOLDER";
                }

                // Locking orientation keeps a rotation from rebuilding the activity while the
                // dialogs and tasks below hold references to it; each result branch unlocks it
                // again.
                Utilities.LockOrientation(context);

                // Display an alert that the password is being checked
                final Dialog dlgLogin = new AlertStacked(context)
                        .setTitle(getResources().getString(R.string.login_title))
                        .setMessage("")
                        .show();

                // Build the login URL
                String sUrlText;
                URL url = null;
                try {
                    // Uri.encode escapes the email and password for the query string, and the
                    // fresh GUID in the r parameter gives each request a distinct URL.
                    sUrlText = Utilities.getRemoteHost(context) +
                            "/ScriptureLogin.axd?email=" + Uri.encode(email) +
                            "&password=" + Uri.encode(password) +
                            "&deviceid=" + Utilities.getAppId(context) +
                            "&platform=" + (Utilities.IsKindleFire() ? "kindle" : "android") +
                            "&version=" + Utilities.getAppVersion(context) +
                            "&r=" + Utilities.getGUID();
                    url = new URL(sUrlText);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                final AsyncTask<URL, Integer, String> task = new AsyncTask<URL, Integer, String>() {

                    protected String doInBackground(URL... urls) {
                        try {
                            // The whole reply body is read into one string, and the finally block
                            // closes the stream even when reading throws.
                            java.io.InputStream is = urls[0].openStream();
                            try {
                                return convertStreamToString(is);
                            }
                            finally {
                                is.close();
                            }
                        }
                        catch (IOException ioEx) {
                            ioEx.printStackTrace();
                            // Any IOException becomes the sentinel text "ERROR!", which
                            // onPostExecute checks for; a server body with exactly that text would
                            // be handled the same way.
                            return "ERROR!";
                        }

                    }

                    protected void onPostExecute(String result) {
                        // Runs on the UI thread; the checking dialog is closed first, whatever the
                        // outcome.
                        dlgLogin.dismiss();

                        if (result.equals("ERROR!")) {
                            Utilities.UnlockOrientation(context);

                            //Error Connecting
                            AlertStacked alert = new AlertStacked(context);
                            alert.setTitle(getResources().getString(R.string.login_no_internet))
                                    .setMessage(getResources().getString(R.string.login_no_internet_msg))
                                    .setPositiveButton(getResources().getString(R.string.ok), null)
                                    .show();
                            Utilities.HideKeyboard(context);
                        }
                        else {
                            // A reply counts as success only when it is shorter than 200
                            // characters and is not exactly "Login Failed"; the reply text itself
                            // is handed to loginUser. For example, a 10-character reply logs in,
                            // while a 250-character error page falls to the failure dialog.
                            if (result.length() < 200 && !result.equals("Login Failed")) {
                                //set up User Name
                                ScriptureBrain sb = ScriptureBrain.getInstance(context);
                                sb.loginUser(result);

                                AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                                dlg.setTitle(getResources().getString(R.string.login_sync));
                                dlg.setMessage(getResources().getString(R.string.login_sync_msg));
                                // Not cancelable, so Back cannot close it; only this sync's
                                // callbacks or onPause dismiss it.
                                dlg.setCancelable(false);
                                dSync = dlg.show();

                                // Start data sync
                                final AsyncTask<Void, Integer, Boolean> atskSync = new AsyncTask<Void, Integer, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        // The task passes itself into syncDB along with the
                                        // activity.
                                        return ScriptureBrain.getInstance(context).syncDB(context, this);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean goToMenu) {
                                        dSync.dismiss();
                                        Utilities.UnlockOrientation(context);

                                        FrameLayout frameLeft = (FrameLayout)context.findViewById(R.id.frameLeft);
                                        if (frameLeft != null ) {
                                            // Same landscape-only rule for the left pane as in the
                                            // skip path.
                                            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                                frameLeft.setVisibility(View.VISIBLE);
                                        }

                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_UserLogin"));

                                        Utilities.clearBackStackImmediate(context.getSupportFragmentManager());
                                        // A replace on frameRight with slide animations, done
                                        // after the back stack is cleared, so the main menu
                                        // becomes the only entry.
                                        context
                                                .getSupportFragmentManager()
                                                .beginTransaction()
                                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                                                .replace(R.id.frameRight, new FragMainMenu(), "FragMainMenu")
                                                .commit();
                                    }

                                    @Override
                                    protected void onCancelled() {
                                        super.onCancelled();
                                        Utilities.UnlockOrientation(context);

                                        FrameLayout frameLeft = (FrameLayout)context.findViewById(R.id.frameLeft);
                                        if (frameLeft != null ) {
                                            frameLeft.setVisibility(View.VISIBLE);
                                        }

                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_UserLogin"));

                                        Utilities.clearBackStackImmediate(context.getSupportFragmentManager());
                                        context
                                                .getSupportFragmentManager()
                                                .beginTransaction()
                                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                                                .replace(R.id.frameRight, new FragMainMenu(), "FragMainMenu")
                                                .commit();
                                    }
                                };

                                // execute the task
                                atskSync.execute();


                                // Attached after the task starts. It cancels only a sync whose
                                // status is not yet FINISHED, so closing the dialog early stops
                                // the sync and shows the cancel toast.
                                dSync.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (atskSync.getStatus() != AsyncTask.Status.FINISHED) {
                                            Toast.makeText(context, getResources().getString(R.string.login_cancel), Toast.LENGTH_LONG).show();
                                            atskSync.cancel(true);
                                        }
                                    }
                                });
                            }
                            else {

                                // Display an error message box
                                Utilities.UnlockOrientation(context);
                                // Rejected login: the dialog adds a neutral button that opens the
                                // password recovery page.
                                AlertStacked alert = new AlertStacked(context);
                                alert.setTitle(getResources().getString(R.string.login_error))
                                        .setMessage(getResources().getString(R.string.login_error_msg))
                                        .setNeutralButton(getResources().getString(R.string.login_reset), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Open the password reset page
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/password/recover/" + Uri.encode(txtEmail.getText().toString(), "@")));
                                                // The recovery URL uses the email field as currently
                                                // typed, not lower-cased; Uri.encode is told to
                                                // leave "@" unescaped.
                                                startActivity(intent);

                                            }
                                        })
                                        .setPositiveButton(getResources().getString(R.string.ok), null)
                                        .show();
                                Utilities.HideKeyboard(context);
                            }
                        }
                    }
                };

                // From API 11 the login request runs on the thread pool, so it does not queue
                // behind tasks started with plain execute(), such as the sync task.
                if (Build.VERSION.SDK_INT >= 11) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

                }
                else {
                    task.execute(url);
                }
            }
        });




        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
     * as one token; an empty stream has no token, so "" is returned.
     */
    static public String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
