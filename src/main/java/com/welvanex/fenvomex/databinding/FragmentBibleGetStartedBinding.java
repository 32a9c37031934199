/*
 * Binds the get-started layout, exposing its ConstraintLayout root, two ImageViews, a Button, a
 * header LinearLayout and two TextViews as typed fields. inflate produces the view tree and
 * delegates to bind. bind fetches each child by id in a fixed order and throws on the first one
 * that is absent. The container field and the root field hold the same object.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * Backing ViewBinding for fragment_bible_get_started.xml.
 *
 * Purpose:
 * - Provides convenience root reference.
 *
 */
public final class FragmentBibleGetStartedBinding implements ViewBinding {
  /**
   * Same object as container; getRoot returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnCrossRefCloseGetStarted;

  @NonNull
  public final Button btnGetStarted;

  /**
   * Not looked up by id: bind assigns the root itself here, because findChildViewById searches
   * only the root's descendants and would never return the root.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final LinearLayout headerContainerGetStarted;

  @NonNull
  public final ImageView imageView6;

  @NonNull
  public final TextView textView30;

  @NonNull
  public final TextView txtCrossRefTitleGetStarted;

  /**
   * Only bind calls this, after every lookup has returned a view.
   */
  private FragmentBibleGetStartedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnCrossRefCloseGetStarted, @NonNull Button btnGetStarted,
      @NonNull ConstraintLayout container, @NonNull LinearLayout headerContainerGetStarted,
      @NonNull ImageView imageView6, @NonNull TextView textView30,
      @NonNull TextView txtCrossRefTitleGetStarted) {
    this.rootView = rootView;
    this.btnCrossRefCloseGetStarted = btnCrossRefCloseGetStarted;
    this.btnGetStarted = btnGetStarted;
    this.container = container;
    this.headerContainerGetStarted = headerContainerGetStarted;
    this.imageView6 = imageView6;
    this.textView30 = textView30;
    this.txtCrossRefTitleGetStarted = txtCrossRefTitleGetStarted;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching.
   */
  @NonNull
  public static FragmentBibleGetStartedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBibleGetStartedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true. With true, the inflater would return
    // the parent instead of the layout root, and bind needs the layout root.
    View root = inflater.inflate(R.layout.fragment_bible_get_started, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBibleGetStartedBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so it identifies the missing view when a check
    // breaks out.
    int id;
    missingId: {
      id = R.id.btn_cross_ref_close_get_started;
      ImageView btnCrossRefCloseGetStarted = ViewBindings.findChildViewById(rootView, id);
      if (btnCrossRefCloseGetStarted == null) {
        break missingId;
      }

      id = R.id.btn_get_started;
      Button btnGetStarted = ViewBindings.findChildViewById(rootView, id);
      if (btnGetStarted == null) {
        break missingId;
      }

      // The root view itself serves as the container.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.header_container_get_started;
      LinearLayout headerContainerGetStarted = ViewBindings.findChildViewById(rootView, id);
      if (headerContainerGetStarted == null) {
        break missingId;
      }

      id = R.id.imageView6;
      ImageView imageView6 = ViewBindings.findChildViewById(rootView, id);
      if (imageView6 == null) {
        break missingId;
      }

      id = R.id.textView30;
      TextView textView30 = ViewBindings.findChildViewById(rootView, id);
      if (textView30 == null) {
        break missingId;
      }

      id = R.id.txt_cross_ref_title_get_started;
      TextView txtCrossRefTitleGetStarted = ViewBindings.findChildViewById(rootView, id);
      if (txtCrossRefTitleGetStarted == null) {
        break missingId;
      }

      // Reached only when all six id lookups succeed. The root was already cast for container
      // before the later lookups ran, so a root of the wrong type fails early, at that cast.
      return new FragmentBibleGetStartedBinding((ConstraintLayout) rootView,
          btnCrossRefCloseGetStarted, btnGetStarted, container, headerContainerGetStarted,
          imageView6, textView30, txtCrossRefTitleGetStarted);
    }
    // Turns the integer id into its resource name so the exception names the view. For example,
    // the message shows package:id/btn_get_started if the Button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
