/*
 * Binds the views of the frag_subscription_upgrade_new layout to typed fields, so callers reach
 * its buttons, plan cards, price texts and billing-cycle segments without looking each one up by
 * ID. Either inflate overload builds the view tree and hands its root to bind. bind looks up all
 * 40 child views in a fixed order and only then calls the private constructor, so a binding exists
 * only when every view was found. If any ID is absent, bind throws a NullPointerException naming
 * the first missing one instead of returning a partial binding.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragSubscriptionUpgradeNewBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; it is private because callers reach it
   * through that method, while the child views below are public fields.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final LinearLayout billingCycleSegmentedControl;

  @NonNull
  public final LinearLayout bottomActionView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageView btnCloseOnboarding;

  @NonNull
  public final LinearLayout intelligenceBestValueChip;

  @NonNull
  public final ImageView intelligenceFeaturesArrow;

  @NonNull
  public final LinearLayout intelligenceFeaturesContainer;

  @NonNull
  public final LinearLayout intelligenceFeaturesHeader;

  /**
   * The CardView and the LinearLayout container for each plan are separate fields with separate
   * IDs, so a caller can change the card and its container independently.
   */
  @NonNull
  public final CardView intelligencePlanCard;

  @NonNull
  public final LinearLayout intelligencePlanCardContainer;

  @NonNull
  public final TextView intelligencePlanPrice;

  @NonNull
  public final TextView intelligencePlanPricing;

  @NonNull
  public final TextView intelligencePlanSubtitle;

  @NonNull
  public final TextView intelligencePlanTitle;

  @NonNull
  public final CardView litePlanCard;

  @NonNull
  public final LinearLayout litePlanCardContainer;

  @NonNull
  public final TextView litePlanPrice;

  @NonNull
  public final TextView litePlanSubtitle;

  @NonNull
  public final TextView litePlanTitle;

  @NonNull
  public final LinearLayout loadingContainer;

  @NonNull
  public final LinearLayout planCardsContainer;

  @NonNull
  public final TextView privacyButton;

  @NonNull
  public final LinearLayout proAdditionalFeaturesContainer;

  @NonNull
  public final LinearLayout proBasicFeaturesContainer;

  @NonNull
  public final CardView proPlanCard;

  @NonNull
  public final LinearLayout proPlanCardContainer;

  @NonNull
  public final TextView proPlanPrice;

  @NonNull
  public final TextView proPlanSubtitle;

  @NonNull
  public final TextView proPlanTitle;

  @NonNull
  public final ImageView proViewFeaturesArrow;

  @NonNull
  public final LinearLayout proViewFeaturesButton;

  @NonNull
  public final TextView proViewFeaturesText;

  @NonNull
  public final TextView restoreButton;

  @NonNull
  public final LinearLayout seeOtherPlansButton;

  /**
   * segmentLifetime, segmentMonthly and segmentYearly are three independent TextViews; nothing in
   * this class ties them to billingCycleSegmentedControl or makes them mutually exclusive.
   */
  @NonNull
  public final TextView segmentLifetime;

  @NonNull
  public final TextView segmentMonthly;

  @NonNull
  public final TextView segmentYearly;

  @NonNull
  public final TextView termsButton;

  @NonNull
  public final TextView txtOnboardingTitle;

  /**
   * Takes the root plus one argument per field, in the same order bind passes them. Many
   * parameters share a type, such as the TextViews, so a swapped pair would still compile and
   * silently bind the wrong view; keep this list, the assignments and the call in bind aligned.
   */
  private FragSubscriptionUpgradeNewBinding(@NonNull RelativeLayout rootView,
      @NonNull Button actionButton, @NonNull LinearLayout billingCycleSegmentedControl,
      @NonNull LinearLayout bottomActionView, @NonNull ImageButton btnBack,
      @NonNull ImageView btnCloseOnboarding, @NonNull LinearLayout intelligenceBestValueChip,
      @NonNull ImageView intelligenceFeaturesArrow,
      @NonNull LinearLayout intelligenceFeaturesContainer,
      @NonNull LinearLayout intelligenceFeaturesHeader, @NonNull CardView intelligencePlanCard,
      @NonNull LinearLayout intelligencePlanCardContainer, @NonNull TextView intelligencePlanPrice,
      @NonNull TextView intelligencePlanPricing, @NonNull TextView intelligencePlanSubtitle,
      @NonNull TextView intelligencePlanTitle, @NonNull CardView litePlanCard,
      @NonNull LinearLayout litePlanCardContainer, @NonNull TextView litePlanPrice,
      @NonNull TextView litePlanSubtitle, @NonNull TextView litePlanTitle,
      @NonNull LinearLayout loadingContainer, @NonNull LinearLayout planCardsContainer,
      @NonNull TextView privacyButton, @NonNull LinearLayout proAdditionalFeaturesContainer,
      @NonNull LinearLayout proBasicFeaturesContainer, @NonNull CardView proPlanCard,
      @NonNull LinearLayout proPlanCardContainer, @NonNull TextView proPlanPrice,
      @NonNull TextView proPlanSubtitle, @NonNull TextView proPlanTitle,
      @NonNull ImageView proViewFeaturesArrow, @NonNull LinearLayout proViewFeaturesButton,
      @NonNull TextView proViewFeaturesText, @NonNull TextView restoreButton,
      @NonNull LinearLayout seeOtherPlansButton, @NonNull TextView segmentLifetime,
      @NonNull TextView segmentMonthly, @NonNull TextView segmentYearly,
      @NonNull TextView termsButton, @NonNull TextView txtOnboardingTitle) {
    // Assignments only, with no null checks; nullness is guaranteed by bind returning early
    // through its labelled block whenever a lookup fails.
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.billingCycleSegmentedControl = billingCycleSegmentedControl;
    this.bottomActionView = bottomActionView;
    this.btnBack = btnBack;
    this.btnCloseOnboarding = btnCloseOnboarding;
    this.intelligenceBestValueChip = intelligenceBestValueChip;
    this.intelligenceFeaturesArrow = intelligenceFeaturesArrow;
    this.intelligenceFeaturesContainer = intelligenceFeaturesContainer;
    this.intelligenceFeaturesHeader = intelligenceFeaturesHeader;
    this.intelligencePlanCard = intelligencePlanCard;
    this.intelligencePlanCardContainer = intelligencePlanCardContainer;
    this.intelligencePlanPrice = intelligencePlanPrice;
    this.intelligencePlanPricing = intelligencePlanPricing;
    this.intelligencePlanSubtitle = intelligencePlanSubtitle;
    this.intelligencePlanTitle = intelligencePlanTitle;
    this.litePlanCard = litePlanCard;
    this.litePlanCardContainer = litePlanCardContainer;
    this.litePlanPrice = litePlanPrice;
    this.litePlanSubtitle = litePlanSubtitle;
    this.litePlanTitle = litePlanTitle;
    this.loadingContainer = loadingContainer;
    this.planCardsContainer = planCardsContainer;
    this.privacyButton = privacyButton;
    this.proAdditionalFeaturesContainer = proAdditionalFeaturesContainer;
    this.proBasicFeaturesContainer = proBasicFeaturesContainer;
    this.proPlanCard = proPlanCard;
    this.proPlanCardContainer = proPlanCardContainer;
    this.proPlanPrice = proPlanPrice;
    this.proPlanSubtitle = proPlanSubtitle;
    this.proPlanTitle = proPlanTitle;
    this.proViewFeaturesArrow = proViewFeaturesArrow;
    this.proViewFeaturesButton = proViewFeaturesButton;
    this.proViewFeaturesText = proViewFeaturesText;
    this.restoreButton = restoreButton;
    this.seeOtherPlansButton = seeOtherPlansButton;
    this.segmentLifetime = segmentLifetime;
    this.segmentMonthly = segmentMonthly;
    this.segmentYearly = segmentYearly;
    this.termsButton = termsButton;
    this.txtOnboardingTitle = txtOnboardingTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Narrows the ViewBinding return type from View to RelativeLayout, which is safe because bind
    // casts the root to RelativeLayout before building the binding.
    return rootView;
  }

  @NonNull
  public static FragSubscriptionUpgradeNewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater has no parent from which to build layout params, so the
    // root's layout_* attributes are dropped; use the three-argument overload when the view will
    // go into a known container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragSubscriptionUpgradeNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout params fit for it, but attachment is always
    // false here. With attachment true, LayoutInflater returns the parent instead of the inflated
    // view, and bind would then receive the wrong root.
    @NonNull View root = inflater.inflate(R.layout.frag_subscription_upgrade_new, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null whenever attachToParent is true, otherwise this call
      // throws a NullPointerException before any binding is made.
      parent.addView(root);
    }
    // bind runs on the inflated root whether or not it was attached, so both paths yield the same
    // binding.
    return bind(root);
  }

  @NonNull
  public static FragSubscriptionUpgradeNewBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the ID whose
    // lookup failed.
    int id;
    // Labelled block acting as a single failure exit: every break jumps past the constructor call
    // to the error path at the end of the method.
    missingId: {
      // The ID is stored before each lookup, so a break always leaves the ID of the view that was
      // not found.
      id = R.id.action_button;
      // ViewBindings.findChildViewById searches below rootView, not the root itself, and its
      // generic result is cast to the declared type here. A view that has this ID but another
      // class fails with a ClassCastException rather than through the null check.
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.billing_cycle_segmented_control;
      LinearLayout billingCycleSegmentedControl = ViewBindings.findChildViewById(rootView, id);
      if (billingCycleSegmentedControl == null) {
        break missingId;
      }

      id = R.id.bottom_action_view;
      LinearLayout bottomActionView = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionView == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_close_onboarding;
      ImageView btnCloseOnboarding = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseOnboarding == null) {
        break missingId;
      }

      id = R.id.intelligence_best_value_chip;
      LinearLayout intelligenceBestValueChip = ViewBindings.findChildViewById(rootView, id);
      if (intelligenceBestValueChip == null) {
        break missingId;
      }

      id = R.id.intelligence_features_arrow;
      ImageView intelligenceFeaturesArrow = ViewBindings.findChildViewById(rootView, id);
      if (intelligenceFeaturesArrow == null) {
        break missingId;
      }

      id = R.id.intelligence_features_container;
      LinearLayout intelligenceFeaturesContainer = ViewBindings.findChildViewById(rootView, id);
      if (intelligenceFeaturesContainer == null) {
        break missingId;
      }

      id = R.id.intelligence_features_header;
      LinearLayout intelligenceFeaturesHeader = ViewBindings.findChildViewById(rootView, id);
      if (intelligenceFeaturesHeader == null) {
        break missingId;
      }

      // The three plan cards are androidx CardView, not a framework widget, so the layout must use
      // that class for this cast to succeed.
      id = R.id.intelligence_plan_card;
      CardView intelligencePlanCard = ViewBindings.findChildViewById(rootView, id);
      if (intelligencePlanCard == null) {
        break missingId;
      }

      id = R.id.intelligence_plan_card_container;
      LinearLayout intelligencePlanCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (intelligencePlanCardContainer == null) {
        break missingId;
      }

      id = R.id.intelligence_plan_price;
      TextView intelligencePlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (intelligencePlanPrice == null) {
        break missingId;
      }

      id = R.id.intelligence_plan_pricing;
      TextView intelligencePlanPricing = ViewBindings.findChildViewById(rootView, id);
      if (intelligencePlanPricing == null) {
        break missingId;
      }

      id = R.id.intelligence_plan_subtitle;
      TextView intelligencePlanSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (intelligencePlanSubtitle == null) {
        break missingId;
      }

      id = R.id.intelligence_plan_title;
      TextView intelligencePlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (intelligencePlanTitle == null) {
        break missingId;
      }

      id = R.id.lite_plan_card;
      CardView litePlanCard = ViewBindings.findChildViewById(rootView, id);
      if (litePlanCard == null) {
        break missingId;
      }

      id = R.id.lite_plan_card_container;
      LinearLayout litePlanCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (litePlanCardContainer == null) {
        break missingId;
      }

      id = R.id.lite_plan_price;
      TextView litePlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (litePlanPrice == null) {
        break missingId;
      }

      id = R.id.lite_plan_subtitle;
      TextView litePlanSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (litePlanSubtitle == null) {
        break missingId;
      }

      id = R.id.lite_plan_title;
      TextView litePlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (litePlanTitle == null) {
        break missingId;
      }

      // Lookups stop at the first miss, so only one missing ID is reported per call even if
      // several are absent; after fixing it, a later one may surface next.
      id = R.id.loading_container;
      LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.plan_cards_container;
      LinearLayout planCardsContainer = ViewBindings.findChildViewById(rootView, id);
      if (planCardsContainer == null) {
        break missingId;
      }

      id = R.id.privacy_button;
      TextView privacyButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyButton == null) {
        break missingId;
      }

      id = R.id.pro_additional_features_container;
      LinearLayout proAdditionalFeaturesContainer = ViewBindings.findChildViewById(rootView, id);
      if (proAdditionalFeaturesContainer == null) {
        break missingId;
      }

      id = R.id.pro_basic_features_container;
      LinearLayout proBasicFeaturesContainer = ViewBindings.findChildViewById(rootView, id);
      if (proBasicFeaturesContainer == null) {
        break missingId;
      }

      id = R.id.pro_plan_card;
      CardView proPlanCard = ViewBindings.findChildViewById(rootView, id);
      if (proPlanCard == null) {
        break missingId;
      }

      id = R.id.pro_plan_card_container;
      LinearLayout proPlanCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (proPlanCardContainer == null) {
        break missingId;
      }

      id = R.id.pro_plan_price;
      TextView proPlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (proPlanPrice == null) {
        break missingId;
      }

      id = R.id.pro_plan_subtitle;
      TextView proPlanSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (proPlanSubtitle == null) {
        break missingId;
      }

      id = R.id.pro_plan_title;
      TextView proPlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (proPlanTitle == null) {
        break missingId;
      }

      id = R.id.pro_view_features_arrow;
      ImageView proViewFeaturesArrow = ViewBindings.findChildViewById(rootView, id);
      if (proViewFeaturesArrow == null) {
        break missingId;
      }

      id = R.id.pro_view_features_button;
      LinearLayout proViewFeaturesButton = ViewBindings.findChildViewById(rootView, id);
      if (proViewFeaturesButton == null) {
        break missingId;
      }

      id = R.id.pro_view_features_text;
      TextView proViewFeaturesText = ViewBindings.findChildViewById(rootView, id);
      if (proViewFeaturesText == null) {
        break missingId;
      }

      id = R.id.restore_button;
      TextView restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.see_other_plans_button;
      LinearLayout seeOtherPlansButton = ViewBindings.findChildViewById(rootView, id);
      if (seeOtherPlansButton == null) {
        break missingId;
      }

      id = R.id.segment_lifetime;
      TextView segmentLifetime = ViewBindings.findChildViewById(rootView, id);
      if (segmentLifetime == null) {
        break missingId;
      }

      id = R.id.segment_monthly;
      TextView segmentMonthly = ViewBindings.findChildViewById(rootView, id);
      if (segmentMonthly == null) {
        break missingId;
      }

      id = R.id.segment_yearly;
      TextView segmentYearly = ViewBindings.findChildViewById(rootView, id);
      if (segmentYearly == null) {
        break missingId;
      }

      id = R.id.terms_button;
      TextView termsButton = ViewBindings.findChildViewById(rootView, id);
      if (termsButton == null) {
        break missingId;
      }

      // Last of the 40 lookups; only if all 40 succeeded does control reach the constructor call
      // below.
      id = R.id.txt_onboarding_title;
      TextView txtOnboardingTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtOnboardingTitle == null) {
        break missingId;
      }

      // The cast requires the layout's top-level element to be a RelativeLayout; binding a view of
      // another class throws a ClassCastException even when all child IDs are present.
      return new FragSubscriptionUpgradeNewBinding((RelativeLayout) rootView, actionButton,
          billingCycleSegmentedControl, bottomActionView, btnBack, btnCloseOnboarding,
          intelligenceBestValueChip, intelligenceFeaturesArrow, intelligenceFeaturesContainer,
          intelligenceFeaturesHeader, intelligencePlanCard, intelligencePlanCardContainer,
          intelligencePlanPrice, intelligencePlanPricing, intelligencePlanSubtitle,
          intelligencePlanTitle, litePlanCard, litePlanCardContainer, litePlanPrice,
          litePlanSubtitle, litePlanTitle, loadingContainer, planCardsContainer, privacyButton,
          proAdditionalFeaturesContainer, proBasicFeaturesContainer, proPlanCard,
          proPlanCardContainer, proPlanPrice, proPlanSubtitle, proPlanTitle, proViewFeaturesArrow,
          proViewFeaturesButton, proViewFeaturesText, restoreButton, seeOtherPlansButton,
          segmentLifetime, segmentMonthly, segmentYearly, termsButton, txtOnboardingTitle);
    }
    // Reached only through a break. For example, if the layout lacked segment_monthly, the first
    // 36 lookups would succeed, id would hold R.id.segment_monthly, and getResourceName would
    // return its full name in package:type/entry form, ending in id/segment_monthly.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so callers of bind and inflate
    // never have to null-check the binding; the message carries the readable resource name rather
    // than the raw integer ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
