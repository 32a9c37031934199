/*
 * Binds the cell_review_verse layout, whose LinearLayout root doubles as the llContainer field,
 * together with three TextViews. bind casts the root, looks the TextViews up in order and throws a
 * NullPointerException naming the first missing one; the inflate overloads just create the layout
 * and call bind.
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

public final class CellReviewVerseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView, not a child; getRoot() and llContainer both return the root
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout llContainer;

  @NonNull
  public final TextView tvBullet;

  @NonNull
  public final TextView tvDaysUntilReview;

  @NonNull
  public final TextView tvReference;

  private CellReviewVerseBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llContainer,
      @NonNull TextView tvBullet, @NonNull TextView tvDaysUntilReview,
      @NonNull TextView tvReference) {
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
  public static CellReviewVerseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellReviewVerseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; a true attachToParent then adds the root to parent, which must
    // be non-null.
    View root = inflater.inflate(R.layout.cell_review_verse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellReviewVerseBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    missingId: {
      // The container is the root itself rather than a looked-up child, so this cast runs before
      // any ID is set and a root that is not a LinearLayout throws a ClassCastException with no
      // missing-ID message.
      LinearLayout llContainer = (LinearLayout) rootView;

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

      // rootView is passed twice, as the root and as llContainer, both relying on the cast at the
      // top of the block.
      return new CellReviewVerseBinding((LinearLayout) rootView, llContainer, tvBullet,
          tvDaysUntilReview, tvReference);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
