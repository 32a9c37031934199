/*
 * Wraps the activity_main_relative layout's root RelativeLayout and fifteen views found below it
 * by ID, so callers reach each one as a typed public final field. Both inflate overloads inflate
 * the layout and hand the root to bind. bind looks every ID up and either builds the binding or
 * throws. Only bind calls the private constructor, and only after every lookup returned non-null,
 * so no field of a built binding is null.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvanex.bible_memory.view_controllers.BibleToolbar;
import com.welvanex.bible_memory.view_controllers.BottomSheetMenu;
import com.welvanex.fenvomex.R;

/**
 * A view binding for a layout file.
 */
public final class ActivityMainRelativeBinding implements ViewBinding {
  /**
   * The layout's top-level view, exposed only through getRoot and typed as RelativeLayout so
   * callers need no cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BibleToolbar bibleToolbar;

  @NonNull
  public final FrameLayout bottomLayout;

  @NonNull
  public final BottomSheetMenu bottomMenu;

  @NonNull
  public final FrameLayout frameLeft;

  @NonNull
  public final FrameLayout frameRight;

  /**
   * Typed only as View, as are modalOverlayFrameRight and modalOverlayRight, so anything beyond
   * the base View API needs a cast by the caller.
   */
  @NonNull
  public final View modalOverlay;

  @NonNull
  public final View modalOverlayFrameRight;

  @NonNull
  public final View modalOverlayRight;

  @NonNull
  public final LinearLayout navAd;

  @NonNull
  public final BottomNavigationView navigation;

  @NonNull
  public final FrameLayout tool;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextSwitcher toolbarTitle;

  @NonNull
  public final ViewSwitcher vsBottomAd;

  @NonNull
  public final ViewSwitcher vsRightAd;

  /**
   * Called only from bind once all fifteen lookups have succeeded, so every field holds a view
   * from the same inflated tree.
   */
  private ActivityMainRelativeBinding(@NonNull RelativeLayout rootView,
      @NonNull BibleToolbar bibleToolbar, @NonNull FrameLayout bottomLayout,
      @NonNull BottomSheetMenu bottomMenu,
      @NonNull FrameLayout frameLeft, @NonNull FrameLayout frameRight,
      @NonNull View modalOverlay, @NonNull View modalOverlayFrameRight,
      @NonNull View modalOverlayRight, @NonNull LinearLayout navAd,
      @NonNull BottomNavigationView navigation, @NonNull FrameLayout tool,
      @NonNull Toolbar toolbar, @NonNull TextSwitcher toolbarTitle,
      @NonNull ViewSwitcher vsBottomAd, @NonNull ViewSwitcher vsRightAd) {
    this.rootView = rootView;
    this.bibleToolbar = bibleToolbar;
    this.bottomLayout = bottomLayout;
    this.bottomMenu = bottomMenu;
    this.frameLeft = frameLeft;
    this.frameRight = frameRight;
    this.modalOverlay = modalOverlay;
    this.modalOverlayFrameRight = modalOverlayFrameRight;
    this.modalOverlayRight = modalOverlayRight;
    this.navAd = navAd;
    this.navigation = navigation;
    this.tool = tool;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.vsBottomAd = vsBottomAd;
    this.vsRightAd = vsRightAd;
  }

  /**
   * Satisfies ViewBinding with a narrower RelativeLayout return type; this is the same object bind
   * received.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityMainRelativeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with false to inflate lets the parent build the root's layout params while
   * leaving attachment to the explicit addView. When attachToParent is true, parent must be
   * non-null, because addView is called on it.
   */
  @NonNull
  public static ActivityMainRelativeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main_relative, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout, or the final cast throws ClassCastException, and only after
   * every lookup has succeeded. findChildViewById searches below rootView and never matches
   * rootView itself.
   */
  @NonNull
  public static ActivityMainRelativeBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by name.
    int id;
    // id is reassigned before each lookup, so a break out of this labelled block leaves it holding
    // the ID that failed. The block label and the later String named missingId live in separate
    // namespaces, so both can use that name.
    missingId: {
      id = R.id.bible_toolbar;
      BibleToolbar bibleToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bibleToolbar == null) {
        break missingId;
      }

      id = R.id.bottom_layout;
      FrameLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.bottom_menu;
      BottomSheetMenu bottomMenu = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenu == null) {
        break missingId;
      }

      id = R.id.frameLeft;
      FrameLayout frameLeft = ViewBindings.findChildViewById(rootView, id);
      if (frameLeft == null) {
        break missingId;
      }

      id = R.id.frameRight;
      FrameLayout frameRight = ViewBindings.findChildViewById(rootView, id);
      if (frameRight == null) {
        break missingId;
      }

      id = R.id.modal_overlay;
      View modalOverlay = ViewBindings.findChildViewById(rootView, id);
      if (modalOverlay == null) {
        break missingId;
      }

      id = R.id.modal_overlay_frame_right;
      View modalOverlayFrameRight = ViewBindings.findChildViewById(rootView, id);
      if (modalOverlayFrameRight == null) {
        break missingId;
      }

      id = R.id.modal_overlay_right;
      View modalOverlayRight = ViewBindings.findChildViewById(rootView, id);
      if (modalOverlayRight == null) {
        break missingId;
      }

      id = R.id.nav_ad;
      LinearLayout navAd = ViewBindings.findChildViewById(rootView, id);
      if (navAd == null) {
        break missingId;
      }

      id = R.id.navigation;
      BottomNavigationView navigation = ViewBindings.findChildViewById(rootView, id);
      if (navigation == null) {
        break missingId;
      }

      id = R.id.tool;
      FrameLayout tool = ViewBindings.findChildViewById(rootView, id);
      if (tool == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextSwitcher toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.vsBottomAd;
      ViewSwitcher vsBottomAd = ViewBindings.findChildViewById(rootView, id);
      if (vsBottomAd == null) {
        break missingId;
      }

      id = R.id.vsRightAd;
      ViewSwitcher vsRightAd = ViewBindings.findChildViewById(rootView, id);
      if (vsRightAd == null) {
        break missingId;
      }

      return new ActivityMainRelativeBinding((RelativeLayout) rootView, bibleToolbar,
          bottomLayout, bottomMenu, frameLeft, frameRight, modalOverlay, modalOverlayFrameRight,
          modalOverlayRight, navAd, navigation, tool, toolbar, toolbarTitle, vsBottomAd, vsRightAd);
    }
    // Reached only through break. getResourceName gives package:type/entry, so a missing bottom
    // menu reads as "Missing required view with ID:
    // com.welvanex.fenvomex:id/bottom_menu".
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException, not a custom exception type, so a handler
    // that catches it by type cannot tell it apart from an ordinary null dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
