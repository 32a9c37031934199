/*
 * Binds the views of the frag_login layout, a ScrollView root holding the email and password
 * fields, the login and sign-up buttons, several clickable layouts and text views, and a
 * LoginButton from the imported login widget library. Both inflate methods create the view tree
 * and forward its root to bind. bind fetches all eleven child views by ID in a fixed order. It
 * either builds the binding or throws with the name of the first absent ID. Once construction
 * succeeds every field is non-null and final.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.login.widget.LoginButton;
import com.welvanex.fenvomex.R;

public final class FragLoginBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, typed as ScrollView because bind casts the root to
   * that class.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView btnBackOnboarding;

  /**
   * btnCreate and btnForgotPass are TextViews, and btnFacebook and btnGoogle below are
   * LinearLayouts, so code that handles these taps works with those classes, not with Button.
   */
  @NonNull
  public final TextView btnCreate;

  @NonNull
  public final LinearLayout btnFacebook;

  /**
   * Typed as the library's LoginButton, so the layout must declare that exact class under this ID,
   * or the lookup in bind fails with a cast error.
   */
  @NonNull
  public final LoginButton btnFacebookLogin;

  @NonNull
  public final TextView btnForgotPass;

  @NonNull
  public final LinearLayout btnGoogle;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnSignUp;

  @NonNull
  public final LinearLayout llContainer;

  @NonNull
  public final EditText txtEmail;

  @NonNull
  public final EditText txtPassword;

  private FragLoginBinding(@NonNull ScrollView rootView, @NonNull ImageView btnBackOnboarding,
      @NonNull TextView btnCreate, @NonNull LinearLayout btnFacebook,
      @NonNull LoginButton btnFacebookLogin,
      @NonNull TextView btnForgotPass, @NonNull LinearLayout btnGoogle, @NonNull Button btnLogin,
      @NonNull Button btnSignUp, @NonNull LinearLayout llContainer, @NonNull EditText txtEmail,
      @NonNull EditText txtPassword) {
    this.rootView = rootView;
    this.btnBackOnboarding = btnBackOnboarding;
    this.btnCreate = btnCreate;
    this.btnFacebook = btnFacebook;
    this.btnFacebookLogin = btnFacebookLogin;
    this.btnForgotPass = btnForgotPass;
    this.btnGoogle = btnGoogle;
    this.btnLogin = btnLogin;
    this.btnSignUp = btnSignUp;
    this.llContainer = llContainer;
    this.txtEmail = txtEmail;
    this.txtPassword = txtPassword;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller must place the returned root into a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the returned view as the layout root. attachToParent is then
    // applied by addView, so bind always receives the ScrollView itself.
    View root = inflater.inflate(R.layout.frag_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragLoginBinding bind(@NonNull View rootView) {
    // Holds the ID being checked, so after a break it names the lookup that failed.
    int id;
    missingId: {
      // The resource entry is btn_back_onboarding with underscores, while the field is camelCase.
      // Renaming the ID in the layout means changing this constant, not the field.
      id = R.id.btn_back_onboarding;
      ImageView btnBackOnboarding = ViewBindings.findChildViewById(rootView, id);
      if (btnBackOnboarding == null) {
        break missingId;
      }

      id = R.id.btnCreate;
      TextView btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btnFacebook;
      LinearLayout btnFacebook = ViewBindings.findChildViewById(rootView, id);
      if (btnFacebook == null) {
        break missingId;
      }

      id = R.id.btnFacebookLogin;
      // The generic lookup casts to the type of this variable, so a view of another class under
      // btnFacebookLogin fails here rather than at use.
      LoginButton btnFacebookLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnFacebookLogin == null) {
        break missingId;
      }

      id = R.id.btnForgotPass;
      TextView btnForgotPass = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotPass == null) {
        break missingId;
      }

      id = R.id.btnGoogle;
      LinearLayout btnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogle == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnSignUp;
      Button btnSignUp = ViewBindings.findChildViewById(rootView, id);
      if (btnSignUp == null) {
        break missingId;
      }

      id = R.id.llContainer;
      LinearLayout llContainer = ViewBindings.findChildViewById(rootView, id);
      if (llContainer == null) {
        break missingId;
      }

      id = R.id.txtEmail;
      EditText txtEmail = ViewBindings.findChildViewById(rootView, id);
      if (txtEmail == null) {
        break missingId;
      }

      id = R.id.txtPassword;
      EditText txtPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtPassword == null) {
        break missingId;
      }

      // Reached only after all eleven non-null checks pass. The cast requires the layout root to
      // be a ScrollView.
      return new FragLoginBinding((ScrollView) rootView, btnBackOnboarding, btnCreate, btnFacebook,
          btnFacebookLogin, btnForgotPass, btnGoogle, btnLogin, btnSignUp, llContainer, txtEmail,
          txtPassword);
    }
    // Produces a name such as package:id/txtPassword when the last lookup failed, since id keeps
    // the value set just before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
