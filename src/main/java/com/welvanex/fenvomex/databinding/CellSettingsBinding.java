/*
 * Binds the cell_settings layout, a ConstraintLayout root with two ImageViews and a TextView, to
 * final fields. The inflate overloads create the view and pass it to bind, which finds the three
 * children in order, returns a binding only when all exist and otherwise throws a
 * NullPointerException naming the first missing ID.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class CellSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgIcon;

  @NonNull
  public final ImageView ivArrow;

  @NonNull
  public final TextView tvMenuItem;

  private CellSettingsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imgIcon,
      @NonNull ImageView ivArrow, @NonNull TextView tvMenuItem) {
    this.rootView = rootView;
    this.imgIcon = imgIcon;
    this.ivArrow = ivArrow;
    this.tvMenuItem = tvMenuItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CellSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated against parent for layout parameters but never attached by the inflater;
   * addView attaches it only when asked, and fails if parent is null.
   */
  @NonNull
  public static CellSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cell_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    missingId: {
      // The ID img_icon maps to the field imgIcon, while ivArrow and tvMenuItem match their field
      // names.
      id = R.id.img_icon;
      ImageView imgIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgIcon == null) {
        break missingId;
      }

      id = R.id.ivArrow;
      ImageView ivArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivArrow == null) {
        break missingId;
      }

      id = R.id.tvMenuItem;
      TextView tvMenuItem = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuItem == null) {
        break missingId;
      }

      // Requires the layout root to be a ConstraintLayout, or this cast throws a
      // ClassCastException after all lookups have succeeded.
      return new CellSettingsBinding((ConstraintLayout) rootView, imgIcon, ivArrow, tvMenuItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
