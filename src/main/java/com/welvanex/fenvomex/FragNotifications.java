/*
 * Shows a time picker preloaded with the saved notification hour and minute. Pressing done writes
 * the picked values back to Preferences, asks ScriptureBrain to reschedule the review
 * notification, and then pops this fragment off the bottom-navigation stack.
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.fragment_stack.BottomNavigationController;

public class FragNotifications extends STFragment {
    public FragNotifications() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_notifications, container, false);
        setTitle(getString(R.string.notifications_time));
        final TimePicker time= view.findViewById(R.id.timePicker);
        // These keys must match the ones written in the done handler, or the picker would not show
        // the last saved time.
        time.setCurrentHour(Preferences.getInt("NotificationTimeHour"));
        time.setCurrentMinute(Preferences.getInt("NotificationTimeMinute"));

        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Preferences.putInt("NotificationTimeHour", time.getCurrentHour());
                Preferences.putInt("NotificationTimeMinute", time.getCurrentMinute());
                // Runs after both values are stored, so the rescheduling call sees the new time if
                // it reads these keys.
                ScriptureBrain.getInstance(getActivity()).setReviewNotification();
                BottomNavigationController.getInstance().popFragment();
            }
        });
        return view;
    }

}
