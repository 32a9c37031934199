/*
 * Binds an action bar layout made of a RelativeLayout holding a single Spinner. inflate builds the
 * tree and passes it to bind. bind finds spReviewBucket under the root and returns the binding, or
 * throws naming that ID when it is absent.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class CustomSpinnerActionbarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Spinner spReviewBucket;

  private CustomSpinnerActionbarBinding(@NonNull RelativeLayout rootView,
      @NonNull Spinner spReviewBucket) {
    this.rootView = rootView;
    this.spReviewBucket = spReviewBucket;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomSpinnerActionbarBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the bar is inflated detached, and the root's XML layout attributes are not
    // applied through a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomSpinnerActionbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The view is added to it when attachToParent is true,
    // which then requires a non-null parent.
    View root = inflater.inflate(R.layout.custom_spinner_actionbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomSpinnerActionbarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With one lookup the labelled block still serves to route a missing spinner to the shared
    // error code below.
    missingId: {
      id = R.id.spReviewBucket;
      Spinner spReviewBucket = ViewBindings.findChildViewById(rootView, id);
      if (spReviewBucket == null) {
        break missingId;
      }

      // The root must be a RelativeLayout. Any other type fails here with ClassCastException after
      // the spinner was found.
      return new CustomSpinnerActionbarBinding((RelativeLayout) rootView, spReviewBucket);
    }
    // Resolves the spinner's numeric ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
