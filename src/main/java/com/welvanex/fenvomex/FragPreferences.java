/*
 * Builds the preferences screen, where each control starts from a stored preference and writes
 * changes back under the same key. One button forces a full database resync on a background task
 * and locks orientation until the user closes the result dialog or the fragment pauses. Another
 * button runs a pass of media uploads. The max-review-time spinner edits the current user's
 * UserReward.MaxBucket. When that maximum is lowered, the user can choose to pull existing
 * MemoryVerses rows down to it before the sync service starts.
 */
package com.welvanex.fenvomex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.welvanex.SyncWorker;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;

public class FragPreferences extends STFragment {

    /**
     * Set in onCreateView rather than onCreate; the listeners and tasks below use it, and so does
     * onPause.
     */
    public FragmentActivity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        setTitle(getText(R.string.preferences_title).toString());
        // initialize the view
        View v = inflater.inflate(R.layout.frag_preferences, container, false);

        // initialize the reference keyboard checkbox
        final CheckBox cbReferenceKeyboard = (CheckBox)v.findViewById(R.id.cbReferenceKeyboard);
        // The stored value wins; if none is stored, the default is true on every device except a
        // Galaxy S4.
        cbReferenceKeyboard.setChecked(Utilities.GetPreferenceBoolean("AutoChangeToNumericKeyboard", !Utilities.IsSamsungGalaxyS4(), context));
        // The listener is attached in a posted Runnable, after setup has finished, so check
        // changes made while the view is being set up never reach SavePreferenceBoolean.
        cbReferenceKeyboard.post(new Runnable() {

            @Override
            public void run() {
                // add the onCheckedChanged event
                cbReferenceKeyboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton button,
                                                 boolean isChecked) {
                        Utilities.SavePreferenceBoolean("AutoChangeToNumericKeyboard", isChecked, context);
                    }
                });
            }
        });

        Button btnDone = (Button)v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Done removes this screen from the bottom navigation stack instead of saving
                // anything; each setting is already saved when it changes.
                BottomNavigationController.getInstance().popFragment();
            }
        });
        Button btnForceReSync = (Button)v.findViewById(R.id.btnForceReSync);
        btnForceReSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                // The full resync only starts after the user confirms this warning.
                new AlertStacked(context)
                        .setTitle(getResources().getString(R.string.preferences_resync))
                        .setMessage(getResources().getString(R.string.preferences_resync_warning))
                        .setPositiveButton(getResources().getString(R.string.continue_text), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Orientation stays locked until the user taps OK on a result
                                // dialog, onCancelled runs, or the fragment pauses. The
                                // forceFullResync flag is saved before the task starts, so syncDB
                                // runs with it set.
                                Utilities.LockOrientation(context);
                                // Set the forceFullResync flag to true
                                Utilities.SavePreferenceBoolean("forceFullResync", true, context);

                                // Show a notice to the user that the sync has started
                                final Dialog dlg = new AlertStacked(context)
                                        .setTitle(getResources().getString(R.string.preferences_resync_active))
                                        .setMessage(getResources().getString(R.string.preferences_resync_active_msg))
                                        .setCancelable(false)
                                        .create();
                                dlg.show();

                                // initialize the background task
                                AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {

                                    @Override
                                    protected Boolean doInBackground(
                                            Void... params) {
                                        // The task passes itself into syncDB along with the
                                        // activity.
                                        return ScriptureBrain.getInstance(context).syncDB(context, this);
                                    }

                                    @Override
                                    protected void onPostExecute(
                                            Boolean success) {
                                        super.onPostExecute(success);
                                        dlg.dismiss();
                                        // true shows the resync-done dialog; false shows the
                                        // preferences_sync_active dialog instead. Neither can be
                                        // cancelled, so the OK button is what unlocks orientation.
                                        if (success) {
                                            new AlertStacked(context)
                                                    .setTitle(getResources().getString(R.string.preferences_resync_done))
                                                    .setMessage(getResources().getString(R.string.preferences_resync_done_msg))
                                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Utilities.UnlockOrientation(context);
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .show();
                                        }
                                        else {
                                            new AlertStacked(context)
                                                    .setTitle(getResources().getString(R.string.preferences_sync_active))
                                                    .setMessage(getResources().getString(R.string.preferences_sync_active_msg))
                                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Utilities.UnlockOrientation(context);
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .show();
                                        }
                                    }

                                    @Override
                                    protected void onCancelled(Boolean result) {
                                        super.onCancelled(result);
                                        dlg.dismiss();
                                        Utilities.UnlockOrientation(context);
                                        new AlertStacked(context)
                                                .setTitle(getResources().getString(R.string.preferences_sync_error))
                                                .setMessage(getResources().getString(R.string.preferences_sync_error_msg))
                                                .setPositiveButton(getResources().getString(R.string.ok), null)
                                                .show();
                                    }
                                };

                                if (Build.VERSION.SDK_INT >= 11) {
                                    // The (Void[]) cast passes a null varargs array explicitly; on
                                    // API 11+ the thread pool stops the resync from waiting behind
                                    // serial AsyncTasks.
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
                                }
                                else {
                                    task.execute((Void[])null);
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null)
                        .show();
            }
        });


        Button btnReSyncAudio = (Button)v.findViewById(R.id.btnReSyncAudio);
        btnReSyncAudio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                // Show a notice to the user that the sync has started
                final Dialog dlg = new AlertStacked(context)
                        .setTitle(getResources().getString(R.string.preferences_sync_audio))
                        .setMessage(getResources().getString(R.string.preferences_sync_audio_msg))
                        .create();
                // This dialog can be cancelled, but cancelling it does not stop the upload task.
                dlg.show();

                // initialize the background task
                AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

                    @Override
                    protected Void doInBackground(
                            Void... params) {
                        // The uploads run on the background thread, and the task has no result to
                        // report.
                        SyncWorker.processMediaUploads();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(
                            Void result) {
                        super.onPostExecute(result);
                        dlg.dismiss();
                        // getResources() throws once the fragment is detached, so when the user
                        // has left the screen the result dialog is skipped.
                        if (!isAdded()) return;
                        new AlertStacked(context)
                                .setTitle(getResources().getString(R.string.preferences_sync_audio_done))
                                .setMessage(getResources().getString(R.string.preferences_sync_audio_done_msg))
                                .setPositiveButton(getResources().getString(R.string.ok), null)
                                .show();
                    }

                    @Override
                    protected void onCancelled(Void result) {
                        super.onCancelled(result);
                        dlg.dismiss();
                        if (!isAdded()) return;
                        new AlertStacked(context)
                                .setTitle(getResources().getString(R.string.preferences_sync_audio_error))
                                .setMessage(getResources().getString(R.string.preferences_sync_audio_error_msg))
                                .setPositiveButton(getResources().getString(R.string.ok), null)
                                .show();
                    }
                };

                // Uses plain execute(), the serial executor, unlike the resync task.
                task.execute();
            }
        });

        Spinner sp = (Spinner)v.findViewById(R.id.spServer);
        // The server choice is only shown in debuggable builds, and the chosen spinner index is
        // stored as remote_host; in other builds the spinner and its spacer are removed from the
        // layout.
        if (Utilities.IsDebuggable(context)) {
            sp.setSelection(Utilities.GetPreferenceInt("remote_host", 0, context));
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Utilities.SavePreferenceInt("remote_host", position, context);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        else {
            sp.setVisibility(View.GONE);
            v.findViewById(R.id.tvServerSpacer).setVisibility(View.GONE);
        }

        // set up the fontsize spinner
        Spinner spFontSize = (Spinner)v.findViewById(R.id.spFontSize);
        // The stored index defaults to 2. Passing false to setSelection sets it without animation.
        spFontSize.setSelection(Utilities.GetPreferenceInt("FontSize", 2, context), false);
        spFontSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utilities.SavePreferenceInt("FontSize", position, context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner spTargetAccuracy = (Spinner)v.findViewById(R.id.spTargetAccuracy);
        // TargetAccuracy is stored as a percentage whose spinner index is its value minus 90: the
        // default 90 maps to index 0, and a stored 95 maps to index 5.
        spTargetAccuracy.setSelection(Utilities.GetPreferenceInt("TargetAccuracy", 90, context) - 90, false);
        spTargetAccuracy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position + 90 turns the index back into the stored value; any index above 0, a
                // target above 90, awards the Challenger badge.
                Utilities.SavePreferenceInt("TargetAccuracy", position+90, context);
                if (position > 0)
                    RewardsSystemMethods.giveBadge("Challenger", context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner spTypingMode = (Spinner)v.findViewById(R.id.spTypingMode);
        spTypingMode.setSelection(Utilities.GetPreferenceInt("TypingMode", 0, context));
        spTypingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utilities.SavePreferenceInt("TypingMode", position, context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Loaded once for the current user; the spinner listener below edits and saves this same
        // object.
        final UserReward reward = new UserReward(context, Utilities.getUserName(context));

        // set the max review time spinner
        Spinner spMaxReviewTime = (Spinner)v.findViewById(R.id.spMaxReviewTime);
        // bucketToIndex is treated as 1-based here, hence the -1, and the listener adds 1 back. If
        // it returns 3, the spinner shows position 2, and choosing position 2 stores
        // indexToBucketAsString(3).
        spMaxReviewTime.setSelection(Utilities.bucketToIndex(reward.MaxBucket)-1);
        spMaxReviewTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // update the bucket
                int oldbucket = Integer.parseInt(reward.MaxBucket.toString());
                // The old bucket is parsed before MaxBucket is overwritten, so the two can be
                // compared.
                reward.MaxBucket = Utilities.indexToBucketAsString(position+1);
                final int newBucket = Integer.parseInt(reward.MaxBucket.toString());
                // The new maximum is saved before any prompt appears, so it stays saved whichever
                // answer the user gives.
                reward.save();
                // Only lowering the maximum prompts and starts the sync service; raising it just
                // saves the reward.
                if (newBucket < oldbucket) {
                    // prompt to update the database
                    new AlertStacked(context)
                            .setTitle(getResources().getString(R.string.preferences_update))
                            .setMessage(getResources().getString(R.string.preferences_update_msg))
                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sets CurrentBucket to the new maximum and stamps ModifiedOn
                                    // for this user's verses above it. For example, lowering the
                                    // maximum from 5 to 3 moves verses in buckets 4 and 5 into 3.
                                    // The msg_VerseEdited broadcast and the sync start follow.
                                    Query.UPDATE("MemoryVerses")
                                            .SET("CurrentBucket", Integer.toString(newBucket))
                                            .AND("ModifiedOn", Utilities.getDateTime())
                                            .WHERE("CurrentBucket", ">", Integer.toString(newBucket))
                                            .AND("UserName", Utilities.getUserName(context))
                                            .ExecuteNonQuery(context);
                                    // fire the VerseEdited message
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseEdited"));

                                    // start the sync service
                                    Utilities.startSyncService(context);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                                // Declining leaves the verses unchanged but still starts the sync
                                // service.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // start the sync service
                                    Utilities.startSyncService(context);
                                }
                            })
                            .create().show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlocks orientation in case the screen pauses while a resync still holds the lock.
        Utilities.UnlockOrientation(context);
    }

}
