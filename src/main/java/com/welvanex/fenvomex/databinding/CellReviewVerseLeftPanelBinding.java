/*
 * Binds the cell_review_verse__left_panel layout, giving typed access to its LinearLayout root,
 * which also serves as llContainer, and to three TextViews. Its fields match
 * CellReviewVerseBinding one for one, but it reads a separate layout resource, so this layout has
 * to supply tvBullet, tvDaysUntilReview and tvReference under a LinearLayout root on its own.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class CellReviewVerseLeftPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the root LinearLayout itself, so it and getRoot() return the same object.
   */
  @NonNull
  public final LinearLayout llContainer;

  @NonNull
  public final TextView tvBullet;

  @NonNull
  public final TextView tvDaysUntilReview;

  @NonNull
  public final TextView tvReference;

  private CellReviewVerseLeftPanelBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llContainer, @NonNull TextView tvBullet,
      @NonNull TextView tvDaysUntilReview, @NonNull TextView tvReference) {
    this.rootView = rootView;
    this.llContainer = llContainer;
    this.tvBullet = tvBullet;
    this.tvDaysUntilReview = tvDaysUntilReview;
    this.tvReference = tvReference;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CellReviewVerseLeftPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellReviewVerseLeftPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The resource name has a double underscore; the inflater never attaches, and a true
    // attachToParent needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.cell_review_verse__left_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellReviewVerseLeftPanelBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    missingId: {
      // Cast before any lookup and before id is assigned, so a root that is not a LinearLayout
      // fails here with a ClassCastException instead of the named-ID error.
      LinearLayout llContainer = (LinearLayout) rootView;

      // With tvBullet found but tvDaysUntilReview missing, the break leaves id at
      // R.id.tvDaysUntilReview and the message names that view.
      id = R.id.tvBullet;
      TextView tvBullet = ViewBindings.findChildViewById(rootView, id);
      if (tvBullet == null) {
        break missingId;
      }

      id = R.id.tvDaysUntilReview;
      TextView tvDaysUntilReview = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysUntilReview == null) {
        break missingId;
      }

      id = R.id.tvReference;
      TextView tvReference = ViewBindings.findChildViewById(rootView, id);
      if (tvReference == null) {
        break missingId;
      }

      return new CellReviewVerseLeftPanelBinding((LinearLayout) rootView, llContainer, tvBullet,
          tvDaysUntilReview, tvReference);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
