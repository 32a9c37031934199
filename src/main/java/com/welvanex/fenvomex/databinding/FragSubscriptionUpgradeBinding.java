/*
 * Binds the frag_subscription_upgrade layout, whose root is a NestedScrollView rather than a
 * LinearLayout. It exposes eleven child views: a close image, two LinearLayout containers, two
 * RecyclerViews and six TextViews. The layout ids are snake_case and the fields use camelCase
 * forms; for example, features_recycler becomes featuresRecycler. inflate parses the layout and
 * calls bind, which checks all eleven ids in order and throws on the first one missing, so a
 * returned binding never has a null field.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragSubscriptionUpgradeBinding implements ViewBinding {
  /**
   * Held as a NestedScrollView so getRoot can return the scroll container with its own type; bind
   * casts to this type and fails if the layout's root is anything else.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView btnCloseOnboarding;

  @NonNull
  public final LinearLayout featuresHeader;

  @NonNull
  public final RecyclerView featuresRecycler;

  @NonNull
  public final TextView featuresSectionTitle;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final LinearLayout loadingContainer;

  @NonNull
  public final RecyclerView planCardsRecycler;

  @NonNull
  public final TextView plansSectionTitle;

  /**
   * Declared as a TextView, so the view with id restore_purchases_button must be a TextView or a
   * subclass of it; otherwise the generic lookup throws ClassCastException when the result is
   * assigned.
   */
  @NonNull
  public final TextView restorePurchasesButton;

  @NonNull
  public final TextView termsPrivacyText;

  private FragSubscriptionUpgradeBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageView btnCloseOnboarding, @NonNull LinearLayout featuresHeader,
      @NonNull RecyclerView featuresRecycler, @NonNull TextView featuresSectionTitle,
      @NonNull TextView headerSubtitle, @NonNull TextView headerTitle,
      @NonNull LinearLayout loadingContainer, @NonNull RecyclerView planCardsRecycler,
      @NonNull TextView plansSectionTitle, @NonNull TextView restorePurchasesButton,
      @NonNull TextView termsPrivacyText) {
    this.rootView = rootView;
    this.btnCloseOnboarding = btnCloseOnboarding;
    this.featuresHeader = featuresHeader;
    this.featuresRecycler = featuresRecycler;
    this.featuresSectionTitle = featuresSectionTitle;
    this.headerSubtitle = headerSubtitle;
    this.headerTitle = headerTitle;
    this.loadingContainer = loadingContainer;
    this.planCardsRecycler = planCardsRecycler;
    this.plansSectionTitle = plansSectionTitle;
    this.restorePurchasesButton = restorePurchasesButton;
    this.termsPrivacyText = termsPrivacyText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragSubscriptionUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not applied; use the three-argument
    // form with a container to keep them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragSubscriptionUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater, only by addView below, so parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.frag_subscription_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragSubscriptionUpgradeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      // Checked first, so if the close button and header_title are both absent, the thrown message
      // names btn_close_onboarding, not header_title.
      id = R.id.btn_close_onboarding;
      ImageView btnCloseOnboarding = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseOnboarding == null) {
        break missingId;
      }

      id = R.id.features_header;
      LinearLayout featuresHeader = ViewBindings.findChildViewById(rootView, id);
      if (featuresHeader == null) {
        break missingId;
      }

      id = R.id.features_recycler;
      RecyclerView featuresRecycler = ViewBindings.findChildViewById(rootView, id);
      if (featuresRecycler == null) {
        break missingId;
      }

      id = R.id.features_section_title;
      TextView featuresSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (featuresSectionTitle == null) {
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

      id = R.id.loading_container;
      LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.plan_cards_recycler;
      RecyclerView planCardsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (planCardsRecycler == null) {
        break missingId;
      }

      id = R.id.plans_section_title;
      TextView plansSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (plansSectionTitle == null) {
        break missingId;
      }

      id = R.id.restore_purchases_button;
      TextView restorePurchasesButton = ViewBindings.findChildViewById(rootView, id);
      if (restorePurchasesButton == null) {
        break missingId;
      }

      id = R.id.terms_privacy_text;
      TextView termsPrivacyText = ViewBindings.findChildViewById(rootView, id);
      if (termsPrivacyText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a NestedScrollView.
      return new FragSubscriptionUpgradeBinding((NestedScrollView) rootView, btnCloseOnboarding,
          featuresHeader, featuresRecycler, featuresSectionTitle, headerSubtitle, headerTitle,
          loadingContainer, planCardsRecycler, plansSectionTitle, restorePurchasesButton,
          termsPrivacyText);
    }
    // Reached only after a break; the message carries the full resource name, such as the package
    // followed by id/btn_close_onboarding, not the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
