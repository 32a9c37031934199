/*
 * Binds a FrameLayout cell with two images and three text views, looking up all five children once
 * and holding them in final fields. inflate builds the tree and delegates to bind. bind checks the
 * IDs in the order imageView2, imgCheck, tvCollectionName, tvReviewIn, tvVerseCount. A fully found
 * set yields a binding; otherwise the first missing ID in that order is thrown.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class CellUserCategoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imgCheck;

  @NonNull
  public final TextView tvCollectionName;

  @NonNull
  public final TextView tvReviewIn;

  @NonNull
  public final TextView tvVerseCount;

  private CellUserCategoryBinding(@NonNull FrameLayout rootView, @NonNull ImageView imageView2,
      @NonNull ImageView imgCheck, @NonNull TextView tvCollectionName, @NonNull TextView tvReviewIn,
      @NonNull TextView tvVerseCount) {
    this.rootView = rootView;
    this.imageView2 = imageView2;
    this.imgCheck = imgCheck;
    this.tvCollectionName = tvCollectionName;
    this.tvReviewIn = tvReviewIn;
    this.tvVerseCount = tvVerseCount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CellUserCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container to derive layout params from, so the root's own
    // layout attributes in the XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellUserCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false keeps inflation from adding the view. attachToParent then adds it
    // explicitly, so that flag must only be true when parent is non-null.
    View root = inflater.inflate(R.layout.cell_user_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellUserCategoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup, so whichever check breaks out leaves the ID of that
    // failing view for the message below.
    missingId: {
      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.imgCheck;
      ImageView imgCheck = ViewBindings.findChildViewById(rootView, id);
      if (imgCheck == null) {
        break missingId;
      }

      id = R.id.tvCollectionName;
      TextView tvCollectionName = ViewBindings.findChildViewById(rootView, id);
      if (tvCollectionName == null) {
        break missingId;
      }

      id = R.id.tvReviewIn;
      TextView tvReviewIn = ViewBindings.findChildViewById(rootView, id);
      if (tvReviewIn == null) {
        break missingId;
      }

      id = R.id.tvVerseCount;
      TextView tvVerseCount = ViewBindings.findChildViewById(rootView, id);
      if (tvVerseCount == null) {
        break missingId;
      }

      // The FrameLayout cast comes last. A root of another type throws ClassCastException only
      // after all five children were found.
      return new CellUserCategoryBinding((FrameLayout) rootView, imageView2, imgCheck,
          tvCollectionName, tvReviewIn, tvVerseCount);
    }
    // For example, if tvReviewIn and tvVerseCount are both missing, the break happens at
    // tvReviewIn, and only its resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
