/*
 * Shows the review notification settings as a list of three rows: frequency, time and sound. The
 * rows are built from Preferences in init and drawn by ReviewAdapter. Taps on text rows and
 * toggles of the sound switch come back to onItemClick through the RecyclerItemClickListener
 * interface. Text rows push another fragment through BottomNavigationController. The sound switch
 * writes its preference at once and then sets the review notification again through
 * ScriptureBrain.
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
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

public class FragNotificationsNew extends STFragment implements RecyclerItemClickListener {

    /**
     * Frequency labels from resources. The stored "NotificationFrequency" preference is an index
     * into this array, and the array is also handed to the options fragment.
     */
    private String[] mNotificationFreq;
    /**
     * Rows in display order. Adapter positions index this list directly, so onItemClick's switch
     * relies on frequency being row 0 and time being row 1.
     */
    private List<ReviewModel> mReviewOptions;
    private TimePicker timePicker;
    private Spinner spFrequency;
    private CheckBox chkSounds;

    public FragNotificationsNew() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getString(R.string.notifications_title));
        // Loaded before init runs, because init indexes into it to build the frequency row.
        mNotificationFreq = getResources().getStringArray(R.array.notification_frequencies);
        // Inflate the layout for this fragment
        return init(inflater.inflate(R.layout.frag_notifications_new, container, false));
    }

    private View init(View view) {
        // Sets the value for the preferences options
        mReviewOptions = new ArrayList<ReviewModel>();

        // The stored frequency index must lie within the label array, or this lookup throws.
        mReviewOptions.add(new ReviewModel(1, getString(R.string.notifications_frequency),
                mNotificationFreq[(Preferences.getInt("NotificationFrequency"))]));
        // Set hours with : and add AM/PM
        int pickerTimeHour = Preferences.getInt("NotificationTimeHour");
        int pickerTimeMinute = Preferences.getInt("NotificationTimeMinute");
        // Converts the 24-hour value to 12-hour form. For example, 0 becomes 12, 12 stays 12 and
        // 14 becomes 2.
        int convertedHour = (pickerTimeHour == 0) ? 12 : (pickerTimeHour > 12) ? pickerTimeHour % 12 : pickerTimeHour;
        String meridiemPicker = "";
        // Hours from 12 upward are PM, so hour 12 reads as "12:xx PM" and hour 0 reads as "12:xx
        // AM".
        if (pickerTimeHour >= 12) {
            meridiemPicker = "PM";
        } else {
            meridiemPicker = "AM";
        }
        // Pads single-digit minutes. For example, hour 14 and minute 5 give "2:05 PM".
        String minuteString = (pickerTimeMinute < 10) ? "0" + pickerTimeMinute : String.valueOf(pickerTimeMinute);
        String timeString = convertedHour + ":" + minuteString + " " + meridiemPicker;

        mReviewOptions.add(new ReviewModel(1, getString(R.string.notifications_time), timeString));

        // valueType 2 makes this row a switch. The boolean is kept as the string "true" or "false"
        // and parsed back in setData.
        mReviewOptions.add(new ReviewModel(2, getString(R.string.notifications_sound),
                String.valueOf(Preferences.getBoolean("NotificationSounds"))));

        final RecyclerView recyclerView = view.findViewById(R.id.rv_preferences);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ReviewAdapter adapter = new ReviewAdapter();
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    //Stores the picked time and reschedules the review notification via ScriptureBrain
    public void saveChanges() {

        Preferences.putInt("NotificationTimeHour", timePicker.getCurrentHour());
        Preferences.putInt("NotificationTimeMinute", timePicker.getCurrentMinute());
        ScriptureBrain.getInstance(this.getActivity()).setReviewNotification();

        BottomNavigationController.getInstance().popFragment();
    }

    @Override
    public void onItemClick(final View view, int position, int messageType) {
        if (view instanceof CompoundButton) {
            Preferences.putBoolean("NotificationSounds", ((CompoundButton) view).isChecked());
            ScriptureBrain.getInstance(this.getActivity()).setReviewNotification();
        } else {
            Fragment frag = null;
            // Positions follow the order of mReviewOptions. Row 0 opens an option list with the
            // current frequency index, the labels and the preference key. Row 1 opens
            // FragNotifications.
            switch (position) {
                case 0:
                    frag = PreferenceOptionsFragment.newInstance(mReviewOptions.get(position).title, Preferences.getInt("NotificationFrequency"),
                            mNotificationFreq, "NotificationFrequency");
                    break;
                case 1:
                    frag = new FragNotifications();
                    break;
            }

            BottomNavigationController.getInstance().pushFragment(frag);
        }
    }

    /**
     * One list row. valueType 1 shows title and value text; any other value shows a switch
     * instead.
     */
    private class ReviewModel {
        public String title;
        public String value;
        public int viewType;
        public int valueType;

        public ReviewModel(int type, String title, String value) {
            this.title = title;
            this.value = value;
            valueType = type;
        }
    }

    class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {

        private RecyclerItemClickListener mClickListener;

        // inflates the row layout from xml when needed
        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cell_preference, parent, false);
            return new ReviewViewHolder(view);
        }

        // binds the data to the specific table row
        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {
            holder.setData(mReviewOptions.get(position));
        }

        @Override
        public int getItemCount() {
            return mReviewOptions.size();
        }

        public void setItemClickListener(RecyclerItemClickListener clickListener) {
            mClickListener = clickListener;
        }

        // stores and recycles views as they are scrolled off screen
        class ReviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            private TextView txtTitle;
            private TextView txtValue;
            private Switch mSwitch;
            private Group mGroup;

            public ReviewViewHolder(View view) {
                super(view);
                txtTitle = itemView.findViewById(R.id.txt_title);
                txtValue = itemView.findViewById(R.id.txt_value);
                mGroup = itemView.findViewById(R.id.group);
                mSwitch = itemView.findViewById(R.id.switch_toggle);
                itemView.setOnClickListener(this);
            }

            public void setData(ReviewModel data) {
                txtTitle.setText(data.title);
                // Text rows show the value group and hide the switch. Other rows hide the group
                // and set the switch from the value, matching "true" while ignoring case.
                if (data.valueType == 1) {
                    mGroup.setVisibility(View.VISIBLE);
                    mSwitch.setVisibility(View.INVISIBLE);
                    txtValue.setText(data.value);
                } else {
                    mGroup.setVisibility(View.INVISIBLE);
                    mSwitch.setVisibility(View.VISIBLE);
                    mSwitch.setChecked(data.value.equalsIgnoreCase("true"));
                    mSwitch.setOnCheckedChangeListener(this);
                }
            }

            @Override
            public void onClick(View view) {
                // Only rows with the value group showing forward taps. Switch rows report through
                // onCheckedChanged instead, passing the switch itself, which is how onItemClick
                // tells the two cases apart.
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
