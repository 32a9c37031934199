/*
 * Wraps the view_arc layout, whose root is a MarginedArcLayout and which needs no child lookups,
 * so the binding exposes only that root.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.welvanex.fenvomex.R;
import com.ogaclejapan.arclayout.MarginedArcLayout;

public final class ViewArcBinding implements ViewBinding {
  @NonNull
  private final MarginedArcLayout rootView;

  @NonNull
  public final MarginedArcLayout arcLayout;

  private ViewArcBinding(@NonNull MarginedArcLayout rootView,
      @NonNull MarginedArcLayout arcLayout) {
    this.rootView = rootView;
    this.arcLayout = arcLayout;
  }

  @Override
  @NonNull
  public MarginedArcLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewArcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewArcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_arc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewArcBinding bind(@NonNull View rootView) {
    // bind rejects a null view with a NullPointerException named after the parameter, before any
    // cast is attempted.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // arcLayout is the root itself cast to MarginedArcLayout, so it and rootView hold the same
    // object. A root of another type throws ClassCastException here.
    MarginedArcLayout arcLayout = (MarginedArcLayout) rootView;

    return new ViewArcBinding((MarginedArcLayout) rootView, arcLayout);
  }
}
