/*
 * Binds the frag_preferences_new layout: a ConstraintLayout root with a single RecyclerView. The
 * inflate methods inflate the layout and pass its root to bind, which finds the RecyclerView or
 * throws.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * FragPreferencesNewBinding provides access to all views in the frag_preferences_new layout.
 */
public final class FragPreferencesNewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvPreferences;

  private FragPreferencesNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvPreferences) {
    this.rootView = rootView;
    this.rvPreferences = rvPreferences;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragPreferencesNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragPreferencesNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the layout's own root reaches bind; attaching to a parent afterwards
    // requires that parent to be non-null.
    View root = inflater.inflate(R.layout.frag_preferences_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragPreferencesNewBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, a break here always leaves id on rv_preferences, so that is the only
    // ID the error can name.
    missingId: {
      id = R.id.rv_preferences;
      RecyclerView rvPreferences = ViewBindings.findChildViewById(rootView, id);
      if (rvPreferences == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new FragPreferencesNewBinding((ConstraintLayout) rootView, rvPreferences);
    }
    // The exception message ends with the full resource name, of the form
    // package:id/rv_preferences.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
