/*
 * Binds the intelligence-screen layout, whose root is a CoordinatorLayout, to twenty typed child
 * references. These include a FreeDraggableBottomSheet, scroll and content views, a features
 * RecyclerView, header and controls containers, and a set of TextView and Button controls. inflate
 * creates the view tree and passes its root to bind, which checks all twenty ids in field order
 * before any object is built. Callers therefore receive either a binding with every field set or a
 * NullPointerException naming the first absent view. The fields are final and public, and the
 * binding holds no other state.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;
import com.fenvomex.bibleintelligence.FreeDraggableBottomSheet;

/**
 * Backing ViewBinding for fragment_bible_intelligence.xml.
 *
 * Purpose:
 * - Provides convenience root reference.
 *
 */
public final class FragmentBibleIntelligenceBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout, unlike the ConstraintLayout roots of the other bindings here. bind
   * casts the root to this type, so a layout with a different root class fails with a
   * ClassCastException after all lookups pass.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Declared with the custom FreeDraggableBottomSheet type. findChildViewById returns a generic
   * value, so assigning it to this typed local throws a ClassCastException if the view under
   * bottom_sheet is some other class.
   */
  @NonNull
  public final FreeDraggableBottomSheet bottomSheet;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final NestedScrollView contentScrollView;

  @NonNull
  public final TextView contentView;

  @NonNull
  public final LinearLayout controlsContainer;

  @NonNull
  public final TextView deeperAnalysisButton;

  /**
   * Typed as plain View, so any view class found under drag_handle is accepted.
   */
  @NonNull
  public final View dragHandle;

  @NonNull
  public final RecyclerView featuresRecyclerView;

  @NonNull
  public final RelativeLayout headerContainer;

  /**
   * This field and the other fields named ...Button that are declared TextView only need to be
   * TextViews. subscribeButton alone must be a Button, and the typed assignment in bind enforces
   * each declared type.
   */
  @NonNull
  public final TextView manageSubscriptionButton;

  @NonNull
  public final TextView privacyPolicyButton;

  @NonNull
  public final TextView privacyPolicyLabel;

  @NonNull
  public final LinearLayout privacyPolicyView;

  @NonNull
  public final LinearLayout ratingContainer;

  @NonNull
  public final TextView regenerateButton;

  @NonNull
  public final TextView reportIssueButton;

  @NonNull
  public final Button subscribeButton;

  @NonNull
  public final TextView termsButton;

  @NonNull
  public final TextView txtBibleIntelligenceTitle;

  @NonNull
  public final TextView txtRateLimit;

  /**
   * Private; receives the twenty views in the same order bind finds them, and none of them may be
   * null.
   */
  private FragmentBibleIntelligenceBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FreeDraggableBottomSheet bottomSheet, @NonNull ImageView btnClose,
      @NonNull NestedScrollView contentScrollView, @NonNull TextView contentView,
      @NonNull LinearLayout controlsContainer, @NonNull TextView deeperAnalysisButton,
      @NonNull View dragHandle, @NonNull RecyclerView featuresRecyclerView,
      @NonNull RelativeLayout headerContainer, @NonNull TextView manageSubscriptionButton,
      @NonNull TextView privacyPolicyButton, @NonNull TextView privacyPolicyLabel,
      @NonNull LinearLayout privacyPolicyView, @NonNull LinearLayout ratingContainer,
      @NonNull TextView regenerateButton, @NonNull TextView reportIssueButton,
      @NonNull Button subscribeButton, @NonNull TextView termsButton,
      @NonNull TextView txtBibleIntelligenceTitle, @NonNull TextView txtRateLimit) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.btnClose = btnClose;
    this.contentScrollView = contentScrollView;
    this.contentView = contentView;
    this.controlsContainer = controlsContainer;
    this.deeperAnalysisButton = deeperAnalysisButton;
    this.dragHandle = dragHandle;
    this.featuresRecyclerView = featuresRecyclerView;
    this.headerContainer = headerContainer;
    this.manageSubscriptionButton = manageSubscriptionButton;
    this.privacyPolicyButton = privacyPolicyButton;
    this.privacyPolicyLabel = privacyPolicyLabel;
    this.privacyPolicyView = privacyPolicyView;
    this.ratingContainer = ratingContainer;
    this.regenerateButton = regenerateButton;
    this.reportIssueButton = reportIssueButton;
    this.subscribeButton = subscribeButton;
    this.termsButton = termsButton;
    this.txtBibleIntelligenceTitle = txtBibleIntelligenceTitle;
    this.txtRateLimit = txtRateLimit;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attach, so the root has no layout params derived from a
   * parent.
   */
  @NonNull
  public static FragmentBibleIntelligenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBibleIntelligenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflater returns this layout's own CoordinatorLayout. With
    // true it would return the parent, and the cast in bind would then apply to the wrong view.
    View root = inflater.inflate(R.layout.fragment_bible_intelligence, parent, false);
    // A true attachToParent needs a non-null parent, because addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds the twenty ids. Lookups search only descendants of
   * rootView, never rootView itself. They return null when rootView is not a ViewGroup, which here
   * ends in the exception below for the first id.
   */
  @NonNull
  public static FragmentBibleIntelligenceBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so its value on leaving the block is the id that failed.
    int id;
    // Every null check breaks to the code after this block; reaching the return inside means no
    // view was missing. Views that come after a missing one are never looked up, so only the first
    // absence is reported.
    missingId: {
      id = R.id.bottom_sheet;
      FreeDraggableBottomSheet bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.content_scroll_view;
      NestedScrollView contentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (contentScrollView == null) {
        break missingId;
      }

      id = R.id.content_view;
      TextView contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.controls_container;
      LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (controlsContainer == null) {
        break missingId;
      }

      id = R.id.deeper_analysis_button;
      TextView deeperAnalysisButton = ViewBindings.findChildViewById(rootView, id);
      if (deeperAnalysisButton == null) {
        break missingId;
      }

      id = R.id.drag_handle;
      View dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.features_recycler_view;
      RecyclerView featuresRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (featuresRecyclerView == null) {
        break missingId;
      }

      id = R.id.header_container;
      RelativeLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.manage_subscription_button;
      TextView manageSubscriptionButton = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscriptionButton == null) {
        break missingId;
      }

      id = R.id.privacy_policy_button;
      TextView privacyPolicyButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyButton == null) {
        break missingId;
      }

      id = R.id.privacy_policy_label;
      TextView privacyPolicyLabel = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyLabel == null) {
        break missingId;
      }

      id = R.id.privacy_policy_view;
      LinearLayout privacyPolicyView = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyView == null) {
        break missingId;
      }

      id = R.id.rating_container;
      LinearLayout ratingContainer = ViewBindings.findChildViewById(rootView, id);
      if (ratingContainer == null) {
        break missingId;
      }

      id = R.id.regenerate_button;
      TextView regenerateButton = ViewBindings.findChildViewById(rootView, id);
      if (regenerateButton == null) {
        break missingId;
      }

      id = R.id.report_issue_button;
      TextView reportIssueButton = ViewBindings.findChildViewById(rootView, id);
      if (reportIssueButton == null) {
        break missingId;
      }

      id = R.id.subscribe_button;
      Button subscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButton == null) {
        break missingId;
      }

      id = R.id.terms_button;
      TextView termsButton = ViewBindings.findChildViewById(rootView, id);
      if (termsButton == null) {
        break missingId;
      }

      id = R.id.txt_bible_intelligence_title;
      TextView txtBibleIntelligenceTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtBibleIntelligenceTitle == null) {
        break missingId;
      }

      id = R.id.txt_rate_limit;
      TextView txtRateLimit = ViewBindings.findChildViewById(rootView, id);
      if (txtRateLimit == null) {
        break missingId;
      }

      // Built only after the twentieth check passes.
      return new FragmentBibleIntelligenceBinding((CoordinatorLayout) rootView, bottomSheet, btnClose,
          contentScrollView, contentView, controlsContainer, deeperAnalysisButton, dragHandle,
          featuresRecyclerView, headerContainer, manageSubscriptionButton, privacyPolicyButton,
          privacyPolicyLabel, privacyPolicyView, ratingContainer, regenerateButton,
          reportIssueButton, subscribeButton, termsButton, txtBibleIntelligenceTitle, txtRateLimit);
    }
    // Example: with every view present except txt_rate_limit, nineteen checks pass and the last
    // one breaks with id equal to R.id.txt_rate_limit. The message then ends with its full
    // resource name, such as package:id/txt_rate_limit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
