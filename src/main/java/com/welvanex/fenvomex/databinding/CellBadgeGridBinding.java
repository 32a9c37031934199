/*
 * Binds the cell_badge_grid layout: a LinearLayout root holding an ImageView and a TextView,
 * fetched by ID into ivBadge and tvBadgeName. Both inflate overloads funnel into bind, which
 * builds the binding or throws.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * A view binding for a layout file.
 */
public final class CellBadgeGridBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBadge;

  @NonNull
  public final TextView tvBadgeName;

  private CellBadgeGridBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBadge,
      @NonNull TextView tvBadgeName) {
    this.rootView = rootView;
    this.ivBadge = ivBadge;
    this.tvBadgeName = tvBadgeName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, with no parent to supply layout params; the container the root is later
   * added to generates default params if the caller sets none.
   */
  @NonNull
  public static CellBadgeGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellBadgeGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cell_badge_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellBadgeGridBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by name.
    int id;
    // ivBadge is checked before tvBadgeName, so a tree missing both reports ivBadge.
    missingId: {
      id = R.id.ivBadge;
      ImageView ivBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivBadge == null) {
        break missingId;
      }

      id = R.id.tvBadgeName;
      TextView tvBadgeName = ViewBindings.findChildViewById(rootView, id);
      if (tvBadgeName == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, and only after both
      // lookups have succeeded.
      return new CellBadgeGridBinding((LinearLayout) rootView, ivBadge, tvBadgeName);
    }
    // getResourceName gives the full resource name, so when that view is absent the message ends
    // in id/tvBadgeName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
