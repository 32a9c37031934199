/*
 * Gives typed access to the frag_welcome layout's logo, title, three action views and a
 * TextSwitcher subtitle. inflate creates the tree with attachToRoot false so the layout root is
 * what gets bound, and attaches it to the parent afterwards only when asked. bind then finds all
 * six children in a fixed order. Every child is required, so a missing one raises a
 * NullPointerException carrying that child's resource name, and no partial binding is returned.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragWelcomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView appLogo;

  @NonNull
  public final TextView appTitle;

  /**
   * btnLogin and btnSkipToApp are bound as TextView, not Button, so any TextView subclass at those
   * ids satisfies the lookup.
   */
  @NonNull
  public final TextView btnLogin;

  @NonNull
  public final TextView btnSkipToApp;

  @NonNull
  public final Button btnStartMemorizing;

  /**
   * Typed as TextSwitcher, so its switching methods such as setText are available without a cast.
   */
  @NonNull
  public final TextSwitcher subtitleSwitcher;

  private FragWelcomeBinding(@NonNull RelativeLayout rootView, @NonNull ImageView appLogo,
      @NonNull TextView appTitle, @NonNull TextView btnLogin, @NonNull TextView btnSkipToApp,
      @NonNull Button btnStartMemorizing, @NonNull TextSwitcher subtitleSwitcher) {
    this.rootView = rootView;
    this.appLogo = appLogo;
    this.appTitle = appTitle;
    this.btnLogin = btnLogin;
    this.btnSkipToApp = btnSkipToApp;
    this.btnStartMemorizing = btnStartMemorizing;
    this.subtitleSwitcher = subtitleSwitcher;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // The root's XML layout params are dropped here because no parent is given.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.frag_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragWelcomeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.app_logo;
      ImageView appLogo = ViewBindings.findChildViewById(rootView, id);
      if (appLogo == null) {
        break missingId;
      }

      id = R.id.app_title;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.btn_login;
      TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_skip_to_app;
      TextView btnSkipToApp = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipToApp == null) {
        break missingId;
      }

      // A lookup that finds a view of an unrelated class fails with ClassCastException at this
      // assignment, not with the missing-view error.
      id = R.id.btn_start_memorizing;
      Button btnStartMemorizing = ViewBindings.findChildViewById(rootView, id);
      if (btnStartMemorizing == null) {
        break missingId;
      }

      id = R.id.subtitle_switcher;
      TextSwitcher subtitleSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (subtitleSwitcher == null) {
        break missingId;
      }

      return new FragWelcomeBinding((RelativeLayout) rootView, appLogo, appTitle, btnLogin,
          btnSkipToApp, btnStartMemorizing, subtitleSwitcher);
    }
    // Example: without subtitle_switcher in the layout, every earlier lookup passes, id ends as
    // R.id.subtitle_switcher, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
