/*
 * Wraps the sign_up_in_later layout so callers reach its logo image and seven text views through
 * typed final fields. A caller either inflates the layout with one of the two inflate methods,
 * which both end in bind, or passes an already inflated view straight to bind. bind looks up each
 * view by ID beneath the root. It builds an instance only when all eight are found, and otherwise
 * throws naming the first ID it could not find.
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

public final class SignUpInLaterBinding implements ViewBinding {
  /**
   * The ConstraintLayout at the top of the layout, returned by getRoot. bind casts the given view
   * to this type, so a root of any other type throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final TextView txtBottom;

  @NonNull
  public final TextView txtCenter;

  @NonNull
  public final TextView txtLaterOr;

  @NonNull
  public final TextView txtNowOr;

  @NonNull
  public final TextView txtSignIn;

  @NonNull
  public final TextView txtSignUp;

  @NonNull
  public final TextView txtSignUpLater;

  private SignUpInLaterBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imgLogo,
      @NonNull TextView txtBottom, @NonNull TextView txtCenter, @NonNull TextView txtLaterOr,
      @NonNull TextView txtNowOr, @NonNull TextView txtSignIn, @NonNull TextView txtSignUp,
      @NonNull TextView txtSignUpLater) {
    this.rootView = rootView;
    this.imgLogo = imgLogo;
    this.txtBottom = txtBottom;
    this.txtCenter = txtCenter;
    this.txtLaterOr = txtLaterOr;
    this.txtNowOr = txtNowOr;
    this.txtSignIn = txtSignIn;
    this.txtSignUp = txtSignUp;
    this.txtSignUpLater = txtSignUpLater;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SignUpInLaterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SignUpInLaterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach false even when attaching, so the call returns the
    // layout's own root rather than the parent. The parent only supplies layout params here. A
    // true attachToParent needs a non-null parent, because addView is then called on it.
    View root = inflater.inflate(R.layout.sign_up_in_later, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SignUpInLaterBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error path while id still
    // holds the ID that was being sought.
    missingId: {
      id = R.id.imgLogo;
      // Lookups run in field order, so the first missing view is the one that gets reported.
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.txtBottom;
      TextView txtBottom = ViewBindings.findChildViewById(rootView, id);
      if (txtBottom == null) {
        break missingId;
      }

      id = R.id.txtCenter;
      TextView txtCenter = ViewBindings.findChildViewById(rootView, id);
      if (txtCenter == null) {
        break missingId;
      }

      id = R.id.txtLaterOr;
      TextView txtLaterOr = ViewBindings.findChildViewById(rootView, id);
      if (txtLaterOr == null) {
        break missingId;
      }

      id = R.id.txtNowOr;
      TextView txtNowOr = ViewBindings.findChildViewById(rootView, id);
      if (txtNowOr == null) {
        break missingId;
      }

      id = R.id.txtSignIn;
      TextView txtSignIn = ViewBindings.findChildViewById(rootView, id);
      if (txtSignIn == null) {
        break missingId;
      }

      id = R.id.txtSignUp;
      TextView txtSignUp = ViewBindings.findChildViewById(rootView, id);
      if (txtSignUp == null) {
        break missingId;
      }

      id = R.id.txtSignUpLater;
      TextView txtSignUpLater = ViewBindings.findChildViewById(rootView, id);
      if (txtSignUpLater == null) {
        break missingId;
      }

      return new SignUpInLaterBinding((ConstraintLayout) rootView, imgLogo, txtBottom, txtCenter,
          txtLaterOr, txtNowOr, txtSignIn, txtSignUp, txtSignUpLater);
    }
    // Turns the recorded ID into its full resource name for the message. For example, if imgLogo
    // and txtBottom are found but txtCenter is not, the exception names the txtCenter ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
