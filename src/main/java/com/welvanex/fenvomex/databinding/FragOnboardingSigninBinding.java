/*
 * Binds the frag_onboarding_signin layout: a ScrollView root with an image, three text views and
 * two buttons. Inflating through either inflate method, or calling bind on an existing tree, runs
 * seven ID lookups in a fixed order. Bind throws at the first one that finds nothing, so a
 * returned binding holds every view.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * FragOnboardingSigninBinding provides access to all views in the frag_onboarding_signin layout.
 */
public final class FragOnboardingSigninBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView appLogo;

  @NonNull
  public final TextView benefitsDescription;

  /**
   * Bound as a TextView, not a Button. The assignment in bind casts the looked-up view, so a
   * layout view at this ID that is not a TextView throws ClassCastException; a Button would still
   * pass, since it extends TextView.
   */
  @NonNull
  public final TextView btnContinueWithoutSignup;

  @NonNull
  public final Button btnSignIn;

  @NonNull
  public final Button btnSignUp;

  @NonNull
  public final TextView welcomeTitleLine1;

  @NonNull
  public final TextView welcomeTitleLine2;

  /**
   * Private and called only by bind, after all seven lookups have succeeded.
   */
  private FragOnboardingSigninBinding(@NonNull ScrollView rootView, @NonNull ImageView appLogo,
      @NonNull TextView benefitsDescription, @NonNull TextView btnContinueWithoutSignup,
      @NonNull Button btnSignIn, @NonNull Button btnSignUp, @NonNull TextView welcomeTitleLine1,
      @NonNull TextView welcomeTitleLine2) {
    this.rootView = rootView;
    this.appLogo = appLogo;
    this.benefitsDescription = benefitsDescription;
    this.btnContinueWithoutSignup = btnContinueWithoutSignup;
    this.btnSignIn = btnSignIn;
    this.btnSignUp = btnSignUp;
    this.welcomeTitleLine1 = welcomeTitleLine1;
    this.welcomeTitleLine2 = welcomeTitleLine2;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragOnboardingSigninBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout params from the XML are not applied against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragOnboardingSigninBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the layout root that bind casts to ScrollView;
    // attachToParent true then adds it to a parent that must not be null.
    View root = inflater.inflate(R.layout.frag_onboarding_signin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragOnboardingSigninBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run from app_logo to welcome_title_line2, and each one overwrites id first. If only
    // btn_sign_up is missing, four lookups succeed, the fifth breaks out, and the message names
    // btn_sign_up.
    missingId: {
      id = R.id.app_logo;
      ImageView appLogo = ViewBindings.findChildViewById(rootView, id);
      if (appLogo == null) {
        break missingId;
      }

      id = R.id.benefits_description;
      TextView benefitsDescription = ViewBindings.findChildViewById(rootView, id);
      if (benefitsDescription == null) {
        break missingId;
      }

      id = R.id.btn_continue_without_signup;
      TextView btnContinueWithoutSignup = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueWithoutSignup == null) {
        break missingId;
      }

      id = R.id.btn_sign_in;
      Button btnSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnSignIn == null) {
        break missingId;
      }

      id = R.id.btn_sign_up;
      Button btnSignUp = ViewBindings.findChildViewById(rootView, id);
      if (btnSignUp == null) {
        break missingId;
      }

      id = R.id.welcome_title_line1;
      TextView welcomeTitleLine1 = ViewBindings.findChildViewById(rootView, id);
      if (welcomeTitleLine1 == null) {
        break missingId;
      }

      id = R.id.welcome_title_line2;
      TextView welcomeTitleLine2 = ViewBindings.findChildViewById(rootView, id);
      if (welcomeTitleLine2 == null) {
        break missingId;
      }

      // The cast to ScrollView fails with ClassCastException if the layout root is of another
      // type.
      return new FragOnboardingSigninBinding((ScrollView) rootView, appLogo, benefitsDescription,
          btnContinueWithoutSignup, btnSignIn, btnSignUp, welcomeTitleLine1, welcomeTitleLine2);
    }
    // Resolves the ID left in id to its full name, such as package:id/btn_sign_up, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
