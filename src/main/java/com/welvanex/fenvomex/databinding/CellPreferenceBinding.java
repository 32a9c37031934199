/*
 * Binds the cell_preference layout, a ConstraintLayout root holding a divider, a Group, an arrow
 * image, a Switch and two TextViews, to final fields that callers read directly. The inflate
 * overloads build the view tree and pass it to bind, which finds all six children in order and
 * throws a NullPointerException naming the first ID it cannot find.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class CellPreferenceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final Group group;

  @NonNull
  public final ImageView ivArrow;

  @NonNull
  public final Switch switchToggle;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final TextView txtValue;

  private CellPreferenceBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull Group group, @NonNull ImageView ivArrow, @NonNull Switch switchToggle,
      @NonNull TextView txtTitle, @NonNull TextView txtValue) {
    this.rootView = rootView;
    this.divider = divider;
    this.group = group;
    this.ivArrow = ivArrow;
    this.switchToggle = switchToggle;
    this.txtTitle = txtTitle;
    this.txtValue = txtValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CellPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches and uses parent only for layout parameters; a true
    // attachToParent with a null parent fails at the addView below.
    View root = inflater.inflate(R.layout.cell_preference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellPreferenceBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    // Any failed lookup breaks out of this block to the throw, with id set to the missing view's
    // ID.
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.group;
      // findChildViewById returns whatever type the variable asks for, so a view with this ID that
      // is not a Group fails with a ClassCastException on this assignment rather than with the
      // missing-view error.
      Group group = ViewBindings.findChildViewById(rootView, id);
      if (group == null) {
        break missingId;
      }

      id = R.id.ivArrow;
      ImageView ivArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivArrow == null) {
        break missingId;
      }

      // The underscore IDs switch_toggle, txt_title and txt_value map to the camel-case fields
      // switchToggle, txtTitle and txtValue.
      id = R.id.switch_toggle;
      Switch switchToggle = ViewBindings.findChildViewById(rootView, id);
      if (switchToggle == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.txt_value;
      TextView txtValue = ViewBindings.findChildViewById(rootView, id);
      if (txtValue == null) {
        break missingId;
      }

      return new CellPreferenceBinding((ConstraintLayout) rootView, divider, group, ivArrow,
          switchToggle, txtTitle, txtValue);
    }
    // Reached only after a break; the message carries the full resource name of the first missing
    // ID, e.g. the name for ivArrow when divider and group were both found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
