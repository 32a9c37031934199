/*
 * Builds the general preferences screen: header and setting rows from stored preferences, license
 * state, the UserReward record and BibleIntelligence, shown through the inner PreferenceAdapter.
 * Holders pass each tap to onItemClick with its adapter position, and fixed position numbers
 * choose the action. Value rows open PreferenceOptionsFragment for a preference key, switch rows
 * write a boolean (two of them only when licensed), and the resync row confirms and then runs a
 * full sync in the background. The row order built in init must therefore match the position cases
 * in onItemClick. Orientation is locked during a resync and unlocked from the result dialogs, from
 * onCancelled or from onPause.
 */
package com.welvanex.fenvomex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.RecyclerItemClickListener;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.fenvomex.bibleintelligence.BibleIntelligence;

import java.util.ArrayList;
import java.util.List;

public class FragPreference extends STFragment implements RecyclerItemClickListener {

    /**
     * View type codes stored in each PreferenceModel, returned by getItemViewType and used to pick
     * the holder layout.
     */
    private static final int NORMAL = 0;
    private static final int HEADER = 1;

    /**
     * Supplies MaxBucket both when the rows are built and when the review-time picker is opened.
     */
    private UserReward reward = null;
    private List<PreferenceModel> mPreferences;
    /**
     * The hosting activity, captured in onCreateView and used for dialogs, utilities and the sync.
     */
    public FragmentActivity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.preferences_title));
        context = getActivity();
        return init(inflater.inflate(R.layout.frag_preferences_new, container, false));
    }

    private View init(View view) {

        // The current user's reward record holds MaxBucket, which is not read from Preferences
        // like the other values.
        reward = new UserReward(context, Utilities.getUserName(context));
        boolean isUserSubscribed = Utilities.isLicensed(context);

        mPreferences = new ArrayList<>();
        // Arguments are view type, value type (1 shows value text and takes clicks, 2 shows a
        // switch), title and value; this builds positions 0 to 11 in order.
        mPreferences.add(new PreferenceModel(HEADER, 1, getString(R.string.memorize_typing_options), ""));
        // Font size is stored as an index into font_sizes, defaulting to 2.
        String selectedValue = getResources().getStringArray(R.array.font_sizes)[Preferences.getInt("FontSize", 2)];
        mPreferences.add(new PreferenceModel(NORMAL, 1, getString(R.string.preferences_verse_size), selectedValue));
        selectedValue = getResources().getStringArray(R.array.max_review_bucket)[Utilities.bucketToIndex(reward.MaxBucket)];
        mPreferences.add(new PreferenceModel(NORMAL, 1, getString(R.string.preferences_review_time), selectedValue));
        // Target accuracy is stored as a percentage starting at 90, so subtracting 90 gives the
        // index: 90 gives 0 and 93 gives 3.
        selectedValue = getResources().getStringArray(R.array.target_accuracy)[Preferences.getInt("TargetAccuracy", 90) - 90];
        mPreferences.add(new PreferenceModel(NORMAL, 1, getString(R.string.preferences_target_accuracy), selectedValue));
        selectedValue = getResources().getStringArray(R.array.typing_mode)[Preferences.getInt("TypingMode", 0)];
        mPreferences.add(new PreferenceModel(NORMAL, 1, getString(R.string.preferences_typing_mode), selectedValue));
        selectedValue = String.valueOf(Preferences.getBoolean("ShowIllustrations", false));
        mPreferences.add(new PreferenceModel(NORMAL, 2, getString(R.string.utilities_menu_drawing_collection), selectedValue));
        // The heat map defaults to on for licensed users and off otherwise until a value is
        // stored.
        selectedValue = String.valueOf(Preferences.getBoolean("ShowHeatMap", isUserSubscribed));
        mPreferences.add(new PreferenceModel(NORMAL, 2, getString(R.string.typing_label_heat), selectedValue));
        selectedValue = String.valueOf(Preferences.getBoolean("VibrateOnError", true));
        mPreferences.add(new PreferenceModel(NORMAL, 2, getString(R.string.vibration), selectedValue));
        selectedValue = String.valueOf(Preferences.getBoolean("BeepOnError", false));
        mPreferences.add(new PreferenceModel(NORMAL, 2, getString(R.string.beep_on_error), selectedValue));
        // This switch's state comes from BibleIntelligence itself, not from Preferences.
        selectedValue = String.valueOf(BibleIntelligence.isEnabled());
        mPreferences.add(new PreferenceModel(NORMAL, 2, getString(R.string.bible_intelligence), selectedValue));
        mPreferences.add(new PreferenceModel(HEADER, 1, getString(R.string.preferences_resync_header), ""));
        // The resync row has value type 1 and an empty value, so tapping it reaches onItemClick as
        // a plain click at position 11.
        mPreferences.add(new PreferenceModel(NORMAL, 1, getString(R.string.preferences_resync), ""));



        RecyclerView rvPreferences = view.findViewById(R.id.rv_preferences);
        rvPreferences.setLayoutManager(new LinearLayoutManager(getContext()));
        PreferenceAdapter adapter = new PreferenceAdapter();
        adapter.setItemClickListener(this);
        rvPreferences.setAdapter(adapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlocks orientation when the screen is left, so a resync lock does not outlast the
        // screen.
        Utilities.UnlockOrientation(context);
    }

    @Override
    public void onItemClick(View view, int position, int tag) {
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            // Positions 5 to 9 are the switch rows built in init; any change to the row order must
            // be made here too.
            switch (position) {
                case 5: // show illustrations
                    if (Utilities.isLicensed(context))
                        Preferences.putBoolean("ShowIllustrations", button.isChecked());
                    else {
                        // Unlicensed users can't turn these on: the switch is set back off and an
                        // upgrade prompt is shown instead.
                        button.setChecked(false);
                        drawingAlert(getString(R.string.typing_upgrade_illustrations));
                    }
                    break;
                case 6: // show heat map
                    if (Utilities.isLicensed(context))
                        Preferences.putBoolean("ShowHeatMap", button.isChecked());
                    else {
                        button.setChecked(false);
                        drawingAlert(getString(R.string.typing_upgrade_maps));
                    }
                    break;
                case 7: // vibrate toggle
                    Preferences.putBoolean("VibrateOnError", button.isChecked());
                    break;
                case 8: // beep toggle
                    Preferences.putBoolean("BeepOnError", button.isChecked());
                    break;
                case 9:
                    BibleIntelligence.setEnabled(button.isChecked());
                    break;
            }
        } else {

            // Stays null for rows that open no picker, such as the resync row, so no fragment is
            // pushed for them.
            String PreferenceKey = null;
            int selectedPosition = 0;
            String[] listItems = {};

            switch (position) {
                case 1: // verse font size
                    PreferenceKey = "FontSize";
                    listItems = getResources().getStringArray(R.array.font_sizes);
                    selectedPosition = Preferences.getInt("FontSize", 2);
                    break;
                case 2: // max review bucket
                    PreferenceKey = "MaxBucket";
                    listItems = getResources().getStringArray(R.array.max_review_bucket);
                    // The selected index comes from the reward's MaxBucket through bucketToIndex,
                    // the same way init picks the shown label.
                    selectedPosition = Utilities.bucketToIndex(reward.MaxBucket);
                    break;
                case 3: // target accuracy
                    PreferenceKey = "TargetAccuracy";
                    listItems = getResources().getStringArray(R.array.target_accuracy);
                    // Undoes the 90 offset again so the picker opens on the current value; 95
                    // selects index 5.
                    selectedPosition = Preferences.getInt("TargetAccuracy", 90) - 90;
                    break;
                case 4: // typing mode
                    PreferenceKey = "TypingMode";
                    listItems = getResources().getStringArray(R.array.typing_mode);
                    selectedPosition = Preferences.getInt("TypingMode", 0);
                    break;
                case 11: // force resync
                    forceFullSync();
                    break;
            }

            if (PreferenceKey != null) {
                // The picker gets the row title, the current index, the labels and the key to
                // store under.
                BottomNavigationController.getInstance().pushFragment(
                        PreferenceOptionsFragment.newInstance(mPreferences.get(position).title,
                        selectedPosition, listItems, PreferenceKey));
            }
        }
    }

    /**
     * Upgrade prompt: the positive button pushes the subscription upgrade screen, and the neutral
     * button or a cancel just closes it.
     */
    private void drawingAlert(String message) {
        new AlertStacked(context).setTitle(R.string.typing_upgrade_title)
                .setMessage(message)
                .setPositiveButton(R.string.typing_upgrade_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BottomNavigationController.getInstance().pushFragment(new FragSubscriptionUpgrade());
                    }
                })
                .setNeutralButton(R.string.typing_upgrade_no, null)
                .setCancelable(true)
                .show();
    }

    /**
     * Asks for confirmation first; only Continue locks orientation, sets the resync flag, shows a
     * progress dialog and starts the background sync.
     */
    private void forceFullSync() {
        new AlertStacked(context).setTitle(R.string.preferences_resync)
                .setMessage(R.string.preferences_resync_warning)
                .setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // lock orientation while the resync runs
                        Utilities.LockOrientation(context);

                        // The forceFullReSync flag is stored before the sync task starts.
                        Preferences.putBoolean("forceFullReSync", true);
                        // Show message while we're waiting on the resync
                        final Dialog dlg = new AlertStacked(context).setTitle(R.string.preferences_resync_active)
                                .setMessage(R.string.preferences_resync_active_msg)
                                .setCancelable(false).create();

                        // This progress dialog can't be cancelled; only onPostExecute or
                        // onCancelled dismiss it.
                        dlg.show();
                        // run the sync off the UI thread
                        AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // Runs on a worker thread and passes the task itself to syncDB;
                                // the Boolean result picks the dialog shown afterwards.
                                return ScriptureBrain.getInstance(context).syncDB(context, this);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                // sync is done or was blocked, notify user
                                dlg.dismiss();
                                // true shows the done dialog and false the sync-active dialog;
                                // both can't be cancelled, so their OK button, which unlocks
                                // orientation, is the only way out.
                                if (result) {
                                    new AlertStacked(context).setTitle(R.string.preferences_resync_done)
                                            .setMessage(R.string.preferences_resync_done_msg)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Utilities.UnlockOrientation(context);

                                                }
                                            }).setCancelable(false).show();
                                } else {
                                    new AlertStacked(context).setTitle(R.string.preferences_sync_active)
                                            .setMessage(R.string.preferences_sync_active_msg)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Utilities.UnlockOrientation(context);
                                                }
                                            }).setCancelable(false).show();
                                }
                            }

                            @Override
                            protected void onCancelled(Boolean result) {
                                super.onCancelled(result);
                                dlg.dismiss();
                                Utilities.UnlockOrientation(context);
                                new AlertStacked(context).setTitle(R.string.preferences_sync_error)
                                        .setMessage(R.string.preferences_sync_error_msg)
                                        .setPositiveButton(android.R.string.ok, null).show();
                            }
                        };
                        // The thread pool executor keeps this task from queuing behind other
                        // AsyncTasks on the default serial executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private class PreferenceModel {
        public int viewType;
        public int valueType;
        public String title;
        /**
         * For switch rows, value holds "true"/"false" and is updated by onCheckedChanged, so a
         * rebound row keeps the user's last toggle.
         */
        public String value;

        public PreferenceModel(int viewType, int valueType, String title, String value) {
            this.viewType = viewType;
            this.valueType = valueType;
            this.title = title;
            this.value = value;
        }
    }

    class PreferenceAdapter extends RecyclerView.Adapter<PreferenceAdapter.BaseHolder> {

        private RecyclerItemClickListener mClickListener;

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // HEADER rows get the header cell; every other view type gets the preference cell.
            return viewType == HEADER
                    ? new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_header_pref, parent, false))
                    : new PreferenceViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_preference, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            holder.setData(mPreferences.get(position));
        }

        @Override
        public int getItemCount() {
            return mPreferences.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The row's stored view type decides which holder onCreateViewHolder builds.
            return mPreferences.get(position).viewType;
        }

        public void setItemClickListener(RecyclerItemClickListener listener) {
            mClickListener = listener;
        }

        class PreferenceViewHolder extends BaseHolder implements View.OnClickListener,
                CompoundButton.OnCheckedChangeListener {

            private TextView txtTitle;
            private TextView txtValue;
            private Group mGroup;
            private Switch mSwitch;

            public PreferenceViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
                txtValue = itemView.findViewById(R.id.txt_value);
                mGroup = itemView.findViewById(R.id.group);
                mSwitch = itemView.findViewById(R.id.switch_toggle);
                itemView.setOnClickListener(this);
            }

            @Override
            public void setData(PreferenceModel model) {

                txtTitle.setText(model.title);

                if (model.valueType == 1) {
                    mGroup.setVisibility(View.VISIBLE);
                    mSwitch.setVisibility(View.INVISIBLE);
                    txtValue.setText(model.value);
                } else {
                    mGroup.setVisibility(View.INVISIBLE);
                    mSwitch.setVisibility(View.VISIBLE);
                    // The listener is cleared before setChecked so binding a recycled holder does
                    // not report a toggle to onItemClick, then put back.
                    mSwitch.setOnCheckedChangeListener(null);
                    mSwitch.setChecked(model.value.equalsIgnoreCase("true"));
                    mSwitch.setOnCheckedChangeListener(this);
                }

                // Hides the divider under the last row before a header: row 9 is followed by
                // header 10, so it gets none, while row 11 has no next row and keeps its divider.
                int nextPosition = getAdapterPosition() + 1;
                if (nextPosition < mPreferences.size()
                        && mPreferences.get(nextPosition).viewType == HEADER) {
                    itemView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                } else {
                    itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onClick(View view) {
                // Only value rows take plain clicks; switch rows report through onCheckedChanged.
                if (mGroup.getVisibility() == View.VISIBLE) {
                    mClickListener.onItemClick(view, getAdapterPosition(), 0);
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The model is updated only for a valid position; with NO_POSITION (-1),
                // onItemClick still runs but matches no case.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mPreferences.get(getAdapterPosition()).value = String.valueOf(isChecked);
                }
                mClickListener.onItemClick(buttonView, getAdapterPosition(), 0);
            }
        }

        class HeaderViewHolder extends BaseHolder {

            private TextView txtTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
            }

            @Override
            public void setData(PreferenceModel model) {
                txtTitle.setText(model.title);
            }
        }

        /**
         * Common base so the adapter can bind header and preference holders through the same
         * setData call.
         */
        abstract class BaseHolder extends RecyclerView.ViewHolder {
            public BaseHolder(View rootView) {
                super(rootView);
            }

            public abstract void setData(PreferenceModel model);
        }
    }
}
