package com.welvanex.android.support;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentCompat
{
  /**
   * Evaluated once at class load. Below the API level the bit is 0, so OR-ing it leaves the other
   * flag unchanged.
   */
  private static final int MUTABLE_SDK31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
  private static final int IMMUTABLE_SDK23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

  /** Flag indicating that if the described PendingIntent already exists,
   * then it should be canceled and a new PendingIntent replace it.
   */
  public static final int CANCEL_CURRENT = PendingIntent.FLAG_CANCEL_CURRENT | IMMUTABLE_SDK23;

  /** Flag indicating that if the described PendingIntent already exists,
   * the current one should be updated with the new Intent extras.
   */
  public static final int UPDATE_CURRENT = PendingIntent.FLAG_UPDATE_CURRENT | MUTABLE_SDK31;
}
