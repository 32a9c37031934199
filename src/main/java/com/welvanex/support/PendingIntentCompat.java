/*
 * Picks PendingIntent flag sets by SDK level at class load. A flag the device lacks becomes 0,
 * leaving only the base flag.
 */
package com.welvanex.support;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentCompat {

    private static final int IMMUTABLE_SDK23 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
    /**
     * FLAG_MUTABLE exists only from Android 12.
     */
    private static final int MUTABLE_SDK31 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
    public static final int CANCEL_CURRENT = PendingIntent.FLAG_CANCEL_CURRENT | IMMUTABLE_SDK23;
    public static final int UPDATE_CURRENT = PendingIntent.FLAG_UPDATE_CURRENT | MUTABLE_SDK31;

}
