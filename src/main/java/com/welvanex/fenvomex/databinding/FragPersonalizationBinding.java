/*
 * Binds the frag_personalization layout: a RelativeLayout root with eighteen child views, namely
 * containers, cards, checkmark images, circle views, header texts, a nested ScrollView and a
 * continue button. Both inflate methods inflate without attaching and then call bind. Bind looks
 * up all eighteen IDs in a fixed order and stops at the first that is absent. Only a full set
 * reaches the private constructor, so every public field of a returned binding is non-null.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * FragPersonalizationBinding provides access to all views in the frag_personalization layout.
 */
public final class FragPersonalizationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Kept as a LinearLayout; bind casts the found view to this type, so a layout change to another
   * container class throws ClassCastException until this type changes too.
   */
  @NonNull
  public final LinearLayout bottomGradientContainer;

  /**
   * Bound as a LinearLayout rather than a Button, so callers get container methods and not Button
   * ones through this field.
   */
  @NonNull
  public final LinearLayout btnBack;

  @NonNull
  public final Button btnContinue;

  /**
   * The two cards are bound as CardView; the checkmark and circle fields below pair with them by
   * name only, and nothing here links them.
   */
  @NonNull
  public final CardView cardInDepthStudy;

  @NonNull
  public final CardView cardQuickScripture;

  @NonNull
  public final ImageView checkmarkInDepthStudy;

  @NonNull
  public final ImageView checkmarkQuickScripture;

  /**
   * Typed as plain View, so the lookup accepts any view class at this ID and only the View API is
   * exposed.
   */
  @NonNull
  public final View circleInDepthStudy;

  @NonNull
  public final View circleQuickScripture;

  @NonNull
  public final LinearLayout familiarityCardsContainer;

  @NonNull
  public final LinearLayout familiaritySection;

  @NonNull
  public final LinearLayout goalSection;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerTitle;

  /**
   * Nested below the RelativeLayout root; the lookup searches under the root's children, so views
   * at any depth are found, not only direct children.
   */
  @NonNull
  public final ScrollView mainScrollView;

  @NonNull
  public final TextView stepIndicator;

  @NonNull
  public final LinearLayout studyCardsContainer;

  @NonNull
  public final LinearLayout studySection;

  /**
   * Only bind calls this, and only after all eighteen lookups have returned non-null views.
   */
  private FragPersonalizationBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomGradientContainer, @NonNull LinearLayout btnBack,
      @NonNull Button btnContinue, @NonNull CardView cardInDepthStudy,
      @NonNull CardView cardQuickScripture, @NonNull ImageView checkmarkInDepthStudy,
      @NonNull ImageView checkmarkQuickScripture, @NonNull View circleInDepthStudy,
      @NonNull View circleQuickScripture, @NonNull LinearLayout familiarityCardsContainer,
      @NonNull LinearLayout familiaritySection, @NonNull LinearLayout goalSection,
      @NonNull TextView headerSubtitle, @NonNull TextView headerTitle,
      @NonNull ScrollView mainScrollView, @NonNull TextView stepIndicator,
      @NonNull LinearLayout studyCardsContainer, @NonNull LinearLayout studySection) {
    this.rootView = rootView;
    this.bottomGradientContainer = bottomGradientContainer;
    this.btnBack = btnBack;
    this.btnContinue = btnContinue;
    this.cardInDepthStudy = cardInDepthStudy;
    this.cardQuickScripture = cardQuickScripture;
    this.checkmarkInDepthStudy = checkmarkInDepthStudy;
    this.checkmarkQuickScripture = checkmarkQuickScripture;
    this.circleInDepthStudy = circleInDepthStudy;
    this.circleQuickScripture = circleQuickScripture;
    this.familiarityCardsContainer = familiarityCardsContainer;
    this.familiaritySection = familiaritySection;
    this.goalSection = goalSection;
    this.headerSubtitle = headerSubtitle;
    this.headerTitle = headerTitle;
    this.mainScrollView = mainScrollView;
    this.stepIndicator = stepIndicator;
    this.studyCardsContainer = studyCardsContainer;
    this.studySection = studySection;
  }

  /**
   * Returns the RelativeLayout that bind cast, which is the same view passed to inflate's parent
   * when attaching.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragPersonalizationBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragPersonalizationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach true would return the parent instead of this layout's root, so attach
    // stays false and the view is added afterwards. This path needs a non-null parent.
    View root = inflater.inflate(R.layout.frag_personalization, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragPersonalizationBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block keeps id on the lookup that failed. Example: with header_title missing,
    // the first thirteen lookups up to header_subtitle succeed and the fourteenth breaks out, so
    // main_scroll_view and the later IDs are never checked, even if they are also missing.
    missingId: {
      id = R.id.bottom_gradient_container;
      LinearLayout bottomGradientContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomGradientContainer == null) {
        break missingId;
      }

      id = R.id.btn_back;
      LinearLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_continue;
      Button btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.card_in_depth_study;
      CardView cardInDepthStudy = ViewBindings.findChildViewById(rootView, id);
      if (cardInDepthStudy == null) {
        break missingId;
      }

      id = R.id.card_quick_scripture;
      CardView cardQuickScripture = ViewBindings.findChildViewById(rootView, id);
      if (cardQuickScripture == null) {
        break missingId;
      }

      id = R.id.checkmark_in_depth_study;
      ImageView checkmarkInDepthStudy = ViewBindings.findChildViewById(rootView, id);
      if (checkmarkInDepthStudy == null) {
        break missingId;
      }

      id = R.id.checkmark_quick_scripture;
      ImageView checkmarkQuickScripture = ViewBindings.findChildViewById(rootView, id);
      if (checkmarkQuickScripture == null) {
        break missingId;
      }

      id = R.id.circle_in_depth_study;
      View circleInDepthStudy = ViewBindings.findChildViewById(rootView, id);
      if (circleInDepthStudy == null) {
        break missingId;
      }

      id = R.id.circle_quick_scripture;
      View circleQuickScripture = ViewBindings.findChildViewById(rootView, id);
      if (circleQuickScripture == null) {
        break missingId;
      }

      id = R.id.familiarity_cards_container;
      LinearLayout familiarityCardsContainer = ViewBindings.findChildViewById(rootView, id);
      if (familiarityCardsContainer == null) {
        break missingId;
      }

      id = R.id.familiarity_section;
      LinearLayout familiaritySection = ViewBindings.findChildViewById(rootView, id);
      if (familiaritySection == null) {
        break missingId;
      }

      id = R.id.goal_section;
      LinearLayout goalSection = ViewBindings.findChildViewById(rootView, id);
      if (goalSection == null) {
        break missingId;
      }

      id = R.id.header_subtitle;
      TextView headerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (headerSubtitle == null) {
        break missingId;
      }

      id = R.id.header_title;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      // The assignment casts to ScrollView; a different view class at this ID throws
      // ClassCastException here rather than breaking to the error path.
      id = R.id.main_scroll_view;
      ScrollView mainScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mainScrollView == null) {
        break missingId;
      }

      id = R.id.step_indicator;
      TextView stepIndicator = ViewBindings.findChildViewById(rootView, id);
      if (stepIndicator == null) {
        break missingId;
      }

      id = R.id.study_cards_container;
      LinearLayout studyCardsContainer = ViewBindings.findChildViewById(rootView, id);
      if (studyCardsContainer == null) {
        break missingId;
      }

      id = R.id.study_section;
      LinearLayout studySection = ViewBindings.findChildViewById(rootView, id);
      if (studySection == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, after all lookups have
      // passed.
      return new FragPersonalizationBinding((RelativeLayout) rootView, bottomGradientContainer,
          btnBack, btnContinue, cardInDepthStudy, cardQuickScripture, checkmarkInDepthStudy,
          checkmarkQuickScripture, circleInDepthStudy, circleQuickScripture, familiarityCardsContainer,
          familiaritySection, goalSection, headerSubtitle, headerTitle, mainScrollView, stepIndicator,
          studyCardsContainer, studySection);
    }
    // getResourceName yields the package-qualified ID name, for example package:id/header_title in
    // the case above, which ends the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
