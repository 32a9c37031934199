/*
 * Shows the notification settings as a list of rows built from stored preferences and current
 * permission state, and sends each tap to a sub-screen, a system settings page or a preference
 * write. Before building anything, onCreateView checks notification permission; without it, it
 * opens the system notification settings and returns no view. onActivityResult then pops this
 * screen or replaces it with a fresh instance, so the list is rebuilt from current state. Rows are
 * ReviewModel entries in mReviewOptions, which the inner ReviewAdapter reads by position. Its
 * holders report taps back to onItemClick, which picks an action by matching the row title text.
 */
package com.welvanex.fenvomex;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.RecyclerItemClickListener;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.util.ArrayList;
import java.util.List;

public class FragNotificationSettings extends STFragment implements RecyclerItemClickListener {

    /**
     * Request codes let onActivityResult tell which of the two system screens the user is
     * returning from.
     */
    private static final int REQUEST_CODE_NOTIFICATION_SETTINGS = 0;
    private static final int REQUEST_CODE_EXACT_ALARM_PERMISSION = 1;

    /**
     * SWITCH rows show a toggle holding "true"/"false"; GROUP rows show a value text and are the
     * only rows whose plain clicks are forwarded.
     */
    public enum ReviewValueType {SWITCH, GROUP}
    private Spinner spFrequency;
    private CheckBox chkSounds;
    private TimePicker timePicker;
    private String[] mNotificationFreq;
    /**
     * Rows in display order; onItemClick looks up a row by the adapter position, so this list must
     * not change while the adapter shows it.
     */
    private List<ReviewModel> mReviewOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no view returned, the screen is only rebuilt after the user comes back from system
        // settings and onActivityResult runs.
        if (!NotificationPermissionManager.hasNotificationPermission(requireContext())) {
            startNotificationSettings();
            return null;
        }

        NotificationChannelController.createAll(requireContext());
        setTitle(getString(R.string.notifications_title));
        mNotificationFreq = getResources().getStringArray(R.array.notification_frequencies);
        return init(inflater.inflate(R.layout.frag_notification_settings, container, false));
    }

    private View init(final View view) {
        mReviewOptions = new ArrayList<>();
        // The stored frequency is used directly as an index into notification_frequencies, so it
        // must stay inside that array's range.
        mReviewOptions.add(new ReviewModel(ReviewValueType.GROUP,
                getString(R.string.notifications_frequency),
                mNotificationFreq[Preferences.getInt("NotificationFrequency")]));

        int currentHour = Preferences.getInt("NotificationTimeHour", 12);
        int currentMinute = Preferences.getInt("NotificationTimeMinute");
        // Converts the stored 24-hour time to 12-hour text: hour 0 gives "12:.. AM", hour 12 gives
        // "12:.. PM", and 13 with minute 5 gives "1:05 PM".
        String value = (currentHour % 12 == 0 ? 12 : currentHour % 12) +
                ":" +
                (currentMinute < 10 ? "0" + currentMinute : currentMinute) +
                " " +
                (currentHour >= 12 ? "PM" : "AM");
        mReviewOptions.add(new ReviewModel(ReviewValueType.GROUP,
                getString(R.string.notifications_time), value));
        // Below Android O a sound switch row is shown; from O on, a "⋯"/"More" row takes its
        // place, and tapping it opens the system notification settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mReviewOptions.add(new ReviewModel(ReviewValueType.SWITCH,
                    getString(R.string.notifications_sound),
                    String.valueOf(Preferences.getBoolean("NotificationSounds"))));
        } else {
            mReviewOptions.add(new ReviewModel(ReviewValueType.GROUP,
                    "⋯", "More"));
        }
        // The warning row exists only while exact-alarm permission is missing; onItemClick acts on
        // it only if its title contains "Exact Alarms".
        if (!NotificationPermissionManager.hasExactAlarmPermission(requireContext())) {
            mReviewOptions.add(new ReviewModel(ReviewValueType.GROUP,
                    getString(R.string.exact_alarms_warning_title),
                    getString(R.string.exact_alarms_warning_message)));
        }

        RecyclerView rvSettings = view.findViewById(R.id.rv_preferences);
        rvSettings.setLayoutManager(new LinearLayoutManager(getContext()));
        ReviewAdapter adapter = new ReviewAdapter();
        adapter.setItemClickListener(this);
        rvSettings.setAdapter(adapter);

        return view;
    }

    public void saveChanges() {
        Preferences.putInt("NotificationTimeHour", timePicker.getCurrentHour());
        Preferences.putInt("NotificationTimeMinute", timePicker.getCurrentMinute());
        ScriptureBrain.getInstance(getActivity()).setReviewNotification();
        BottomNavigationController.getInstance().popFragment();
    }

    @Override
    public void onItemClick(View view, int position, int tag) {
        // A CompoundButton can only come from a SWITCH row, and the sound row is the only one
        // built, so the toggle is stored as NotificationSounds.
        if (view instanceof CompoundButton) {
            Preferences.putBoolean("NotificationSounds", ((CompoundButton) view).isChecked());
            NotificationSetupHelper.handleNotificationSetup(getActivity(), "USER_SETTINGS");
        } else {
            String title = mReviewOptions.get(position).title;
            Fragment destinationFragment = null;
            // Frequency is matched by exact title, the other rows by substring, checked in this
            // order, so the first matching branch wins.
            if (title.equals(getString(R.string.notifications_frequency))) {
                destinationFragment = PreferenceOptionsFragment.newInstance(title,
                        Preferences.getInt("NotificationFrequency"),
                        mNotificationFreq, "NotificationFrequency");
            } else if (title.contains(getString(R.string.notifications_time))) {
                destinationFragment = new FragNotificationTime();
            } else if (title.contains("More") || title.contains("⋯")) {
                startNotificationSettings();
                return;
            } else if (title.contains("Exact Alarms")) {
                requestExactAlarmPermission();
                return;
            }

            // A title that matches no branch leaves this null, and the tap does nothing.
            if (destinationFragment != null) {
                BottomNavigationController.getInstance().pushFragment(destinationFragment);
            }
        }
    }

    private void startNotificationSettings() {
        // The app notification settings action exists only from API 26, so on older devices
        // nothing is launched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
        startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_SETTINGS);
    }

    private void requestExactAlarmPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;

        final Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // The package: URI points the exact-alarm settings page, available from API 31, at this
        // app.
        intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
        startActivityForResult(intent, REQUEST_CODE_EXACT_ALARM_PERMISSION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_NOTIFICATION_SETTINGS) {
            // Returning without notification permission leaves the screen; with it but without
            // exact alarms, the exact-alarm request follows; otherwise a fresh instance rebuilds
            // the rows.
            if (!NotificationPermissionManager.hasNotificationPermission(requireContext())) {
                BottomNavigationController.getInstance().popFragment();
            } else if (!NotificationPermissionManager.hasExactAlarmPermission(requireContext())) {
                requestExactAlarmPermission();
            } else {
                BottomNavigationController.getInstance().replaceFragment(new FragNotificationSettings());
            }
        } else if (requestCode == REQUEST_CODE_EXACT_ALARM_PERMISSION) {
            // The screen is rebuilt whatever the result, so the warning row disappears once exact
            // alarms are allowed.
            BottomNavigationController.getInstance().replaceFragment(new FragNotificationSettings());
        }
    }

    private class ReviewModel {
        public int viewType;
        public String title;
        public String value;
        public ReviewValueType valueType;

        public ReviewModel(ReviewValueType valueType, String title, String value) {
            this.title = title;
            // value holds display text for GROUP rows and "true"/"false" for SWITCH rows.
            this.value = value;
            this.valueType = valueType;
        }
    }

    /**
     * Every row uses the same cell layout; setData shows either the switch or the value group,
     * depending on the row's type.
     */
    class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {

        private RecyclerItemClickListener mClickListener;

        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReviewViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_preference, parent, false));
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {
            holder.setData(mReviewOptions.get(position));
        }

        @Override
        public int getItemCount() {
            return mReviewOptions.size();
        }

        public void setItemClickListener(RecyclerItemClickListener listener) {
            mClickListener = listener;
        }

        class ReviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                CompoundButton.OnCheckedChangeListener {

            private TextView txtTitle;
            private TextView txtValue;
            private Group mGroup;
            private Switch mSwitch;

            public ReviewViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
                txtValue = itemView.findViewById(R.id.txt_value);
                mGroup = itemView.findViewById(R.id.group);
                mSwitch = itemView.findViewById(R.id.switch_toggle);
                itemView.setOnClickListener(this);
            }

            public void setData(ReviewModel model) {

                txtTitle.setText(model.title);

                switch (model.valueType) {
                    case SWITCH:
                        mGroup.setVisibility(View.INVISIBLE);
                        mSwitch.setVisibility(View.VISIBLE);
                        // Any casing of "true" checks the switch; anything else leaves it off.
                        mSwitch.setChecked(model.value.equalsIgnoreCase("true"));
                        mSwitch.setOnCheckedChangeListener(this);
                        break;
                    case GROUP:
                        mGroup.setVisibility(View.VISIBLE);
                        mSwitch.setVisibility(View.INVISIBLE);
                        txtValue.setText(model.value);
                        break;
                }
            }

            @Override
            public void onClick(View view) {
                // Switch rows keep their group invisible, so they report only through
                // onCheckedChanged and not through plain clicks.
                if (mGroup.getVisibility() == View.VISIBLE) {
                    mClickListener.onItemClick(view, getAdapterPosition(), 0);
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mClickListener.onItemClick(buttonView, getAdapterPosition(), 0);
            }
        }
    }
}
