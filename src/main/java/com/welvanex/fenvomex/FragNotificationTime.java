/*
 * Lets the user pick the daily notification time on a TimePicker preloaded with the stored hour
 * (default 12) and minute. Done saves both, reruns notification setup with the
 * "NOTIFICATION_TIME_SET" reason and pops back.
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.fragment_stack.BottomNavigationController;

public class FragNotificationTime extends STFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_notification_time, container, false);
        setTitle(getString(R.string.notifications_time));

        final TimePicker timePicker = view.findViewById(R.id.timePicker);
        timePicker.setCurrentHour(Preferences.getInt("NotificationTimeHour", 12));
        timePicker.setCurrentMinute(Preferences.getInt("NotificationTimeMinute"));

        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentHour gives 0 to 23, so the hour is saved in 24-hour form, which
                // FragNotificationSettings turns into 12-hour text.
                Preferences.putInt("NotificationTimeHour", timePicker.getCurrentHour());
                Preferences.putInt("NotificationTimeMinute", timePicker.getCurrentMinute());

                NotificationSetupHelper.handleNotificationSetup(getActivity(), "NOTIFICATION_TIME_SET");
                BottomNavigationController.getInstance().popFragment();
            }
        });

        return view;
    }
}
