/*
 * Holds typed references to the views of the frag_level_up_dialog layout, whose root is a
 * LinearLayout. Both inflate methods build the view tree and pass its root to bind, and callers
 * with an already inflated view can call bind directly. bind looks up each of the ten required
 * child views by ID and hands them to the private constructor. If any lookup returns null, bind
 * throws with the resource name of the first missing ID instead of building a partial binding.
 * Every field is final, so a binding keeps pointing at the one view tree it was built from.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragLevelUpDialogBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnShareOnFacebook;

  @NonNull
  public final ProgressBar pbDlgLevelProgress;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView tvDlgCurrentLevel;

  @NonNull
  public final TextView tvDlgLevelUpMessage;

  @NonNull
  public final TextView tvDlgNextLevel;

  @NonNull
  public final TextView tvDlgPointsNextLevel;

  @NonNull
  public final TextView tvDlgUserPoints;

  @NonNull
  public final TextView tvPointsCurrentLevel;

  @NonNull
  public final TextView tvPointsNextLevel;

  private FragLevelUpDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnShareOnFacebook, @NonNull ProgressBar pbDlgLevelProgress,
      @NonNull TextView textView3, @NonNull TextView tvDlgCurrentLevel,
      @NonNull TextView tvDlgLevelUpMessage, @NonNull TextView tvDlgNextLevel,
      @NonNull TextView tvDlgPointsNextLevel, @NonNull TextView tvDlgUserPoints,
      @NonNull TextView tvPointsCurrentLevel, @NonNull TextView tvPointsNextLevel) {
    this.rootView = rootView;
    this.btnShareOnFacebook = btnShareOnFacebook;
    this.pbDlgLevelProgress = pbDlgLevelProgress;
    this.textView3 = textView3;
    this.tvDlgCurrentLevel = tvDlgCurrentLevel;
    this.tvDlgLevelUpMessage = tvDlgLevelUpMessage;
    this.tvDlgNextLevel = tvDlgNextLevel;
    this.tvDlgPointsNextLevel = tvDlgPointsNextLevel;
    this.tvDlgUserPoints = tvDlgUserPoints;
    this.tvPointsCurrentLevel = tvPointsCurrentLevel;
    this.tvPointsNextLevel = tvPointsNextLevel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragLevelUpDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflated root gets no LayoutParams from a container, and attachToParent
    // is false, so parent is never touched.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragLevelUpDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching LayoutParams. Attaching is left
    // to addView below, because inflating with attach set to true would return the parent rather
    // than the layout root, and bind must receive the root.
    View root = inflater.inflate(R.layout.frag_level_up_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragLevelUpDialogBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that its last assigned value survives a break and
    // tells the code after the block which view was missing.
    int id;
    // Each step assigns id before looking it up and leaves the block on null, so reaching the
    // return means all ten views exist. For example, if btnShareOnFacebook is found but
    // pbDlgLevelProgress is not, id still holds R.id.pbDlgLevelProgress when control leaves.
    missingId: {
      id = R.id.btnShareOnFacebook;
      // findChildViewById searches the descendants of rootView, not rootView itself. The view's
      // type comes from this assignment, so a view with this ID but another class fails with
      // ClassCastException here.
      Button btnShareOnFacebook = ViewBindings.findChildViewById(rootView, id);
      if (btnShareOnFacebook == null) {
        break missingId;
      }

      id = R.id.pbDlgLevelProgress;
      ProgressBar pbDlgLevelProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbDlgLevelProgress == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.tvDlgCurrentLevel;
      TextView tvDlgCurrentLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvDlgCurrentLevel == null) {
        break missingId;
      }

      id = R.id.tvDlgLevelUpMessage;
      TextView tvDlgLevelUpMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvDlgLevelUpMessage == null) {
        break missingId;
      }

      id = R.id.tvDlgNextLevel;
      TextView tvDlgNextLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvDlgNextLevel == null) {
        break missingId;
      }

      id = R.id.tvDlgPointsNextLevel;
      TextView tvDlgPointsNextLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvDlgPointsNextLevel == null) {
        break missingId;
      }

      id = R.id.tvDlgUserPoints;
      TextView tvDlgUserPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvDlgUserPoints == null) {
        break missingId;
      }

      id = R.id.tvPointsCurrentLevel;
      TextView tvPointsCurrentLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsCurrentLevel == null) {
        break missingId;
      }

      id = R.id.tvPointsNextLevel;
      TextView tvPointsNextLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsNextLevel == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout, so binding a tree whose root is another type throws
      // ClassCastException instead of returning.
      return new FragLevelUpDialogBinding((LinearLayout) rootView, btnShareOnFacebook,
          pbDlgLevelProgress, textView3, tvDlgCurrentLevel, tvDlgLevelUpMessage, tvDlgNextLevel,
          tvDlgPointsNextLevel, tvDlgUserPoints, tvPointsCurrentLevel, tvPointsNextLevel);
    }
    // getResourceName turns the numeric ID into a name of the form package:id/entry, so the
    // message names the layout entry. It throws NotFoundException if the ID is unknown to these
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
