/*
 * Static helpers that forward a call to the matching method on the object passed in and return its
 * result unchanged; the class holds no state, so calls may come in any order.
 */
package com.welvanex.iab;

import android.app.NotificationChannel;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvanex.fenvomex.STAudioService;

public final class ApiCompat {

    public static int checkSelfPermission(FragmentActivity fragmentActivity, String permission) {
        return fragmentActivity.checkSelfPermission(permission);
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * Takes a raw Class, so the service comes back as Object and callers must cast it to the type
     * they asked for.
     */
    public static Object getSystemService(STAudioService service, Class serviceClass) {
        return service.getSystemService(serviceClass);
    }

    public static Object getSystemService(FragmentActivity fragmentActivity, Class serviceClass) {
        return fragmentActivity.getSystemService(serviceClass);
    }

    public static void noOp() { }

    public static void setContextClickable(BottomNavigationView view, boolean contextClickable) {
        view.setContextClickable(contextClickable);
    }
}
