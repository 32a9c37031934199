/*
 * Binds the frag_review layout, giving typed access to a start button, a ListView and a TextView
 * under a LinearLayout root. Instances are only created through bind. bind looks up the three ids
 * in the order button, list, text and throws NullPointerException naming the first one missing, so
 * no instance has a null field.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnStartTheReview;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView textView;

  private FragReviewBinding(@NonNull LinearLayout rootView, @NonNull Button btnStartTheReview,
      @NonNull ListView list, @NonNull TextView textView) {
    this.rootView = rootView;
    this.btnStartTheReview = btnStartTheReview;
    this.list = list;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragReviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the inflater does not apply the root's layout_ attributes; the
    // three-argument form with a real parent applies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.frag_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragReviewBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      id = R.id.btnStartTheReview;
      Button btnStartTheReview = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTheReview == null) {
        break missingId;
      }

      // Uses the platform list id; if both the button and the list are missing, the error names
      // btnStartTheReview because it is checked first.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout, or it throws ClassCastException.
      return new FragReviewBinding((LinearLayout) rootView, btnStartTheReview, list, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
