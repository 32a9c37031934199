package com.welvanex.android.support;

import android.os.Build;

public class PendingIntentCompat
{
  /**
   * Evaluated once at class load. Below the API level the bit is 0, so OR-ing it leaves the other
   * flag unchanged.
   */
  private static final int MUTABLE_SDK31 = Build.VERSION.SDK_INT >= 31 ? 1<<25 : 0;
  private static final int IMMUTABLE_SDK23 = Build.VERSION.SDK_INT >= 23 ? 1<<26 : 0;

  /** Flag indicating that if the described PendingIntent already exists,
   * then it should be canceled and a new PendingIntent replace it.
   */
  public static final int CANCEL_CURRENT = (1<<28) | IMMUTABLE_SDK23;

  /** Flag indicating that if the described PendingIntent already exists,
   * the current one should be updated with the new Intent extras.
   */
  public static final int UPDATE_CURRENT = (1<<27) | MUTABLE_SDK31;
}
