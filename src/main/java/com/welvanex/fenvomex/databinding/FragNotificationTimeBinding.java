/*
 * Binds the frag_notification_time layout, whose ScrollView root contains a Button and a
 * TimePicker. Both inflate methods hand the inflated root to bind, which finds both children and
 * throws if either is absent, so a returned binding always has both.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * FragNotificationTimeBinding provides access to all views in the frag_notification_time layout.
 */
public final class FragNotificationTimeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final TimePicker timePicker;

  private FragNotificationTimeBinding(@NonNull ScrollView rootView, @NonNull Button btnDone,
      @NonNull TimePicker timePicker) {
    this.rootView = rootView;
    this.btnDone = btnDone;
    this.timePicker = timePicker;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragNotificationTimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragNotificationTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root itself. That root is what bind must
    // receive, so attaching to the parent happens by hand after inflation, and it requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.frag_notification_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragNotificationTimeBinding bind(@NonNull View rootView) {
    int id;
    // The button is looked up before the time picker, so when both are missing the error names
    // btn_done.
    missingId: {
      id = R.id.btn_done;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.timePicker;
      TimePicker timePicker = ViewBindings.findChildViewById(rootView, id);
      if (timePicker == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is anything other than a ScrollView.
      return new FragNotificationTimeBinding((ScrollView) rootView, btnDone, timePicker);
    }
    // The message carries the package-qualified name of the ID left in id when the block was
    // exited.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
