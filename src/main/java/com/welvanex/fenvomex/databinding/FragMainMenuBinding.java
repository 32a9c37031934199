/*
 * Binds the frag_main_menu layout, whose LinearLayout root holds a required ImageView and menu
 * container and two optional TextViews. inflate creates the tree and passes the root to bind. bind
 * throws naming the first missing required ID but stores null for an absent optional view. Code
 * that reads textView or textView3 therefore has to check for null first.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragMainMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivUpgradeLogo;

  @NonNull
  public final LinearLayout menuContainer;

  /**
   * May be null when the bound layout has no view with this ID. bind passes the lookup result
   * through unchecked.
   */
  @Nullable
  public final TextView textView;

  @Nullable
  public final TextView textView3;

  private FragMainMenuBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivUpgradeLogo,
      @NonNull LinearLayout menuContainer, @Nullable TextView textView,
      @Nullable TextView textView3) {
    this.rootView = rootView;
    this.ivUpgradeLogo = ivUpgradeLogo;
    this.menuContainer = menuContainer;
    this.textView = textView;
    this.textView3 = textView3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragMainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.frag_main_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragMainMenuBinding bind(@NonNull View rootView) {
    // Only the two required lookups assign id. A failure can therefore only report ivUpgradeLogo
    // or menuContainer.
    int id;
    missingId: {
      id = R.id.ivUpgradeLogo;
      ImageView ivUpgradeLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivUpgradeLogo == null) {
        break missingId;
      }

      id = R.id.menuContainer;
      LinearLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
        break missingId;
      }

      // These views are optional in the layout and may be null
      TextView textView = ViewBindings.findChildViewById(rootView, R.id.textView);

      // Neither optional lookup assigns id or breaks, so a missing textView3 never reaches the
      // throw below.
      TextView textView3 = ViewBindings.findChildViewById(rootView, R.id.textView3);

      // The root is cast to LinearLayout, so a layout whose root is another type fails with
      // ClassCastException here.
      return new FragMainMenuBinding((LinearLayout) rootView, ivUpgradeLogo, menuContainer,
          textView, textView3);
    }
    // Reached only by a break from one of the two required checks. id then holds the first of them
    // that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
