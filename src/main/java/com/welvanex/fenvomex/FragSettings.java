/*
 * Builds the settings screen as a list of rows chosen from the current account's state, then
 * routes each tap by comparing the row's displayed text with string resources. Most rows open
 * another fragment through Utilities.transact. Sync runs a background database sync under a
 * cancellable dialog. Reset wipes the database, preferences and translation folders and then
 * restarts the app. Support opens an email chooser whose outcome is reported in onActivityResult.
 * A long press on the reset row arms a delayed runnable that the list's touch listener cancels on
 * release, so only an unbroken hold reaches the database viewer.
 */
package com.welvanex.fenvomex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.dal.UserReward;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class FragSettings extends STFragment {

    /**
     * Set from getActivity() in onCreate, and used as the Context by the adapter, the dialogs, the
     * sync task and the support email.
     */
    FragmentActivity context;
    private ArrayAdapter<SettingsMenuItem> settingsAdapter;

    /**
     * The pending long-press runnable is posted to and removed from this single handler.
     */
    private Handler longPressHandler = new Handler();
    /**
     * The runnable waiting to open the database viewer, kept so the touch listener can remove it;
     * it is set to null once the touch ends.
     */
    private Runnable longPressRunnable;

    /**
     * One list row. The title is both the visible text and the key that the click and long-click
     * handlers compare against string resources.
     */
    private class SettingsMenuItem {
        public SettingsMenuItem(int icon, String title) {
            this.icon = icon;
            this.title = title;
        }

        public int icon;
        public String title;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_settings, container, false);

        setTitle(getString(R.string.settings_title));

        ListView listView = view.findViewById(R.id.listView);

        // Rows appear in the order they are added, and which ones are added depends on isWebUser,
        // the local user count, the primary-account check and the debug/staff test.
        ArrayList<SettingsMenuItem> values = new ArrayList<>();

        boolean isWebUser = ScriptureBrain.getInstance(context).isWebUser();
        if(isWebUser) {
            values.add(new SettingsMenuItem(R.drawable.ic_new_account,getString(R.string.settings_menu_account)));
            values.add(new SettingsMenuItem(R.drawable.ic_sync_account, getString(R.string.settings_menu_sync)));
        } else {
            // toString() drops the bold styling, so the stored title is plain text and can still
            // match settings_menu_register in the click handler.
            values.add(new SettingsMenuItem(R.drawable.ic_new_account, Html.fromHtml("<b>" + getString(R.string.settings_menu_register) + "</b>").toString()));
            values.add(new SettingsMenuItem(R.drawable.ic_login,getString(R.string.settings_menu_login)));
        }

        // Change-account is offered to web users, or to anyone once the local user table holds
        // more than one row.
        if(isWebUser || DBAccess.getInstance(context).GetRecordCount("SELECT COUNT(*) FROM iPhoneUsers", true) > 1) {
            values.add(new SettingsMenuItem(R.drawable.ic_change_account, getString(R.string.settings_menu_change)));
        }

        // The pro row appears only for web users whose account passes Utilities.isPrimaryAccount.
        if(isWebUser && Utilities.isPrimaryAccount(context)) {
            values.add(new SettingsMenuItem(R.drawable.ic_pro_account,getString(R.string.settings_menu_pro)));
        }

        values.add(new SettingsMenuItem(R.drawable.ic_review_notification, getString(R.string.settings_menu_notifications)));

        if(isWebUser) {
            values.add(new SettingsMenuItem(R.drawable.ic_profile,getString(R.string.settings_menu_profile)));
        }
        values.add(new SettingsMenuItem(R.drawable.ic_preferences, getString(R.string.settings_menu_prefs)));
        values.add(new SettingsMenuItem(android.R.drawable.ic_menu_send, getString(R.string.settings_support)));
        values.add(new SettingsMenuItem(R.drawable.ic_reset_app, getString(R.string.settings_menu_reset)));
        // The database viewer is only listed for debug builds and staff accounts
        if (Utilities.IsDebuggable(context) || (ScriptureBrain.getInstance(context).sUserName != null && ScriptureBrain.getInstance(context).sUserName.toLowerCase().endsWith("@appmaker.example"))) {
            values.add(new SettingsMenuItem(R.drawable.ic_reset_app, getString(R.string.settings_menu_viewer)));
        }

        settingsAdapter = new ArrayAdapter<SettingsMenuItem>(context, R.layout.cell_settings, R.id.tvMenuItem, values) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Reuses the recycled row view when the list supplies one, and inflates
                // cell_settings only for new rows.
                View rowView = convertView;
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.cell_settings, parent, false);
                }

                TextView tvMenuItem = rowView.findViewById(R.id.tvMenuItem);
                ImageView imgIcon = rowView.findViewById(R.id.img_icon);

                // getItem can only return an entry of values here; requireNonNull makes a null
                // fail immediately instead of leaving a blank row.
                tvMenuItem.setText(Objects.requireNonNull(getItem(position)).title);
                imgIcon.setImageResource(Objects.requireNonNull(getItem(position)).icon);

                return rowView;
            }
        };
        listView.setAdapter(settingsAdapter);

        // Holding the reset item for five seconds opens the database viewer
        listView.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Matches on the row's text rather than its position, because the set of rows
                    // and their positions change with account state.
                    TextView tvMenuItem = view.findViewById(R.id.tvMenuItem);
                    String sText = tvMenuItem.getText().toString();
                    boolean result = false;
                    if (sText.equals(getString(R.string.settings_menu_reset))) {
                        // Clears any earlier pending runnable so that at most one viewer launch is
                        // ever queued.
                        if (longPressRunnable != null) {
                            longPressHandler.removeCallbacks(longPressRunnable);
                        }
                        longPressRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Utilities.transact(new FragDatabaseViewer());
                            }
                        };
                        longPressHandler.postDelayed(longPressRunnable, 5000);
                        // Only the reset row reports the long press as handled; every other row
                        // returns false.
                        result = true;
                    }

                    return result;
                }
            }
        );

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting or cancelling the touch at any moment drops the pending launch, so the
                // viewer opens only if the finger stays down for the full 5000 ms delay.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (longPressRunnable != null) {
                        longPressHandler.removeCallbacks(longPressRunnable);
                        longPressRunnable = null;
                    }
                }
                // Returning false leaves the event to the ListView, so scrolling, clicks and long
                // clicks still work normally.
                return false;
            }
        });
 
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                TextView tvMenuItem = view.findViewById(R.id.tvMenuItem);
                String sText = tvMenuItem.getText().toString();
                // Both the account row and the register row lead to login. Before that, a primary
                // account whose shared licenses reach the limit is offered the pro page.
                if (sText.equals(getString(R.string.settings_menu_account)) || sText.equals(getString(R.string.settings_menu_register))) {
                    // The warning dialog appears when Utilities.comparisonWithCharSequence reports
                    // LicensesShared >= 4; otherwise login opens directly.
                    if(Utilities.isPrimaryAccount(context) && Utilities.comparisonWithCharSequence(new UserReward(context, ScriptureBrain.getInstance(context).sUserName).LicensesShared, ">=", 4)) {
                        AlertStacked alert = new AlertStacked(context);
                        alert.setTitle(R.string.settings_no_licenses_title)
                                .setMessage(R.string.settings_no_licenses_msg)
                                .setPositiveButton(R.string.settings_no_licenses_btn, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Utilities.transact(new FragProAccounts());
                                    }
                                }).setNeutralButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Utilities.transact(new FragLogin());
                                    }
                                })
                                .show();
                    } else {
                        Utilities.transact(new FragLogin());
                    }
                } else if (sText.equals(getString(R.string.settings_menu_login))) {
                    Utilities.transact(new FragLogin());
                } else if (sText.equals(getString(R.string.settings_menu_change))) {
                    Utilities.transact(new FragChangeAccounts());
                } else if (sText.equals(getString(R.string.settings_menu_sync))) {
                    // A cancelable dialog that stays up while the sync runs. Dismissing it by its
                    // button, by back or from code all pass through the dismiss listener set
                    // below.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppAlertDialogTheme);
                    builder.setTitle(R.string.preferences_sync_active);
                    builder.setMessage(R.string.settings_menu_sync);
                    builder.setCancelable(true);
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // onDismiss from the dialog will stop the background task.
                                }
                            });
                    // Orientation stays locked from here until onResultReceived unlocks it.
                    Utilities.LockOrientation(getActivity());
                    final AlertDialog dSync = builder.show();
                    // syncDB runs in doInBackGround away from the UI thread. onResultReceived then
                    // closes the dialog if it is still showing, unlocks orientation and broadcasts
                    // msg_VerseEdited to local receivers.
                    final DbHandlerTask atskSync = (DbHandlerTask) new DbHandlerTask<Boolean>(new DbHandlerTask.CallBacks<Boolean>() {

                        @Override
                        public Boolean doInBackGround() {
                            return ScriptureBrain.getInstance(context).syncDB(context);
                        }

                        @Override
                        public void onResultReceived(Boolean result) {
                            if (dSync != null && dSync.isShowing()) {
                                dSync.dismiss();
                            }
                            Utilities.UnlockOrientation(getActivity());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseEdited"));
                        }
                    }).execute();
                    // Attached after execute. It cancels the task only while it is not FINISHED,
                    // so a dismiss triggered by onResultReceived itself leaves the completed task
                    // alone.
                    dSync.setOnDismissListener( new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss( final DialogInterface dialog ) {
                            if (atskSync.getStatus() != AsyncTask.Status.FINISHED) {
                                atskSync.cancel(true);
                            }
                        }
                    } );
                } else if (sText.equals(getString(R.string.settings_menu_notifications))) {
                    Utilities.transact(new FragNotificationSettings());
                } else if (sText.equals(getString(R.string.settings_support))) {
                    (new SupportClickListener()).onClick(null, 0);
                } else if (sText.equals(getString(R.string.settings_menu_reset))) {
                    // Confirmation before the reset. The neutral button reuses
                    // SupportClickListener so the user can contact support instead.
                    new AlertStacked(context).setTitle(R.string.settings_reset_title)
                            .setMessage(R.string.settings_reset_msg)
                            .setPositiveButton(R.string.settings_reset_btn, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Remove the account from the database and relaunch this app.
                                    ScriptureBrain.getInstance(context).ResetDatabase();
                                    Preferences.clear();
                                    // The folder for each translation key comes from its
                                    // lower-cased ISO code. A failure on one folder is printed,
                                    // and the loop goes on to the rest.
                                    for ( String sIsoLang : Versification.getInstance().bibleTranslations().keySet() ) { //Delete ALL Translations
                                        File fTest = new File(Utilities.getDocDirectoryPath(context, sIsoLang.toLowerCase()));
                                        try {
                                            deleteDir(fTest);
                                        } catch(Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    Utilities.restart(context);
                                }
                            })
                            .setNeutralButton(R.string.settings_support, new SupportClickListener())
                            .setNegativeButton(android.R.string.cancel, null).show();
                } else if (sText.equals(getString(R.string.settings_menu_viewer))) {
                    Utilities.transact(new FragDatabaseViewer());
                } else if (sText.equals(getString(R.string.settings_menu_profile))) {
                    Utilities.transact(new FragProfile());
                } else if (sText.equals(getString(R.string.settings_menu_prefs))) {
                    Utilities.transact(new FragPreference());
                } else if (sText.equals(getString(R.string.settings_menu_pro))){
                    Utilities.transact(new FragProAccounts());
                }
            }
        });

        if(getActivity()!=null)
            ((ActivityMain)getActivity()).showToolbar();

        return view;
    }

    /**
     * Used both as a dialog button listener and as a direct call with a null dialog and 0; onClick
     * reads neither argument.
     */
    class SupportClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Send a support email through the app chooser.
            String sAddress = "support@appmaker.example";
            String sName = getString(R.string.settings_support_email_name);
            // Replaces the ~version~ placeholder in the subject with the literal 61006 written as
            // text.
            String sSubject = getString(R.string.settings_support_subject).replace("~version~", Integer.toString(61006));
            // The body carries the usernames from getUsernames and Build.FINGERPRINT, followed by
            // a blank line for the user's message.
            String sEmailBody =
                    "Usernames: " + getUsernames()
                            + "\nDevice/Android version: " + Build.FINGERPRINT + "\n\n";

            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that accept email messages.
            intent.setType("message/rfc822");

            // The recipient is written as "Name <address>", with the display name taken from a
            // string resource.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { sName + " <" + sAddress + ">" } );
            intent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
            intent.putExtra(Intent.EXTRA_TEXT, sEmailBody);
            try {
                // The chooser is started for a result with request code 101, and the outcome is
                // shown in onActivityResult. If no app can handle the intent, a toast is shown
                // instead.
                startActivityForResult( Intent.createChooser(intent, getString( R.string.settings_support_send ) + "..."), 101 );
            } catch ( ActivityNotFoundException ex ) {
                Toast.makeText( context, getString(R.string.settings_support_no_clients ), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Joins the active username (or "" if there is none) with column 0 of each inactive
         * profile row. For example, active "a" with inactive rows "b" and "c" gives "a, b, c",
         * while no active user and one inactive "b" gives ", b".
         */
        private String getUsernames() {
            ScriptureBrain sb = ScriptureBrain.getInstance(context);
            StringBuilder sb2 = new StringBuilder(sb.sUserName != null ? sb.sUserName : "");
            Recordset recInactiveUsers = sb.getUserProfilesInactive();
            for (int x = 0; x < recInactiveUsers.recordCount; x++) {
                sb2.append(", ").append(recInactiveUsers.getData(x, 0));
            }

            return sb2.toString();
        }

    }

    /**
     * The request code is not checked. RESULT_OK shows the "sent" dialog, and any other result,
     * including a cancelled chooser, shows the "thanks" dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_OK) {
            new AlertStacked(getActivity()).setTitle(R.string.settings_sent_title)
                    .setMessage(R.string.settings_sent_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            new AlertStacked(getActivity()).setTitle(R.string.settings_thanks_title)
                    .setMessage(R.string.settings_thanks_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Deletes depth first, removing every child before its parent, because File.delete does not
     * remove a directory that still has entries. Return values are ignored, so a failed delete is
     * silent.
     */
    void deleteDir(File fDir) {
        if (fDir.isDirectory()) {
            for (String sChild : fDir.list()) {
                deleteDir(new File(fDir, sChild));
            }
        }
        fDir.delete();
    }


}
