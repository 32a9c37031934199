/*
 * Binds the frag_notification_settings layout: a ConstraintLayout root holding a RecyclerView, a
 * TextView and one more view kept as a plain View. Both inflate methods pass through bind, which
 * checks that all three children exist before the private constructor stores them. If any child is
 * missing, bind throws instead of returning an instance.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * FragNotificationSettingsBinding provides access to all views in the frag_notification_settings layout.
 */
public final class FragNotificationSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvPreferences;

  @NonNull
  public final TextView textView32;

  /**
   * Typed as plain View, so any view class with this ID passes the lookup, and callers get only
   * the View API through this field.
   */
  @NonNull
  public final View textView33;

  /**
   * Reached only from bind, after all three lookups have returned non-null views.
   */
  private FragNotificationSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvPreferences, @NonNull TextView textView32,
      @NonNull View textView33) {
    this.rootView = rootView;
    this.rvPreferences = rvPreferences;
    this.textView32 = textView32;
    this.textView33 = textView33;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragNotificationSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragNotificationSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the inflated root, not the parent, goes to bind; attaching
    // afterwards needs a non-null parent.
    View root = inflater.inflate(R.layout.frag_notification_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragNotificationSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves id on the view that was not found;
    // rv_preferences is checked before the two text views.
    missingId: {
      id = R.id.rv_preferences;
      RecyclerView rvPreferences = ViewBindings.findChildViewById(rootView, id);
      if (rvPreferences == null) {
        break missingId;
      }

      id = R.id.textView32;
      TextView textView32 = ViewBindings.findChildViewById(rootView, id);
      if (textView32 == null) {
        break missingId;
      }

      id = R.id.textView33;
      View textView33 = ViewBindings.findChildViewById(rootView, id);
      if (textView33 == null) {
        break missingId;
      }

      // The cast fails with ClassCastException unless the layout root is a ConstraintLayout.
      return new FragNotificationSettingsBinding((ConstraintLayout) rootView, rvPreferences,
          textView32, textView33);
    }
    // Looks up the full resource name for the message; a missing textView33 gives a name ending in
    // id/textView33.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
