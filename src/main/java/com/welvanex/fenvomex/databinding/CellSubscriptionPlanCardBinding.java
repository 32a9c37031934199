/*
 * Wraps the subscription plan card layout so callers reach its card, its five text views and its
 * select button through typed final fields instead of repeated lookups. Both inflate overloads
 * build the view tree and pass it to bind. bind resolves the children by ID in a fixed order and
 * reuses the root itself as planCard. It either returns a fully populated instance or throws an
 * exception naming the first ID it could not find.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class CellSubscriptionPlanCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView billingCycle;

  @NonNull
  public final TextView mostPopularBadge;

  /**
   * Refers to the same CardView object as rootView, because bind casts the root to get it rather
   * than searching for it.
   */
  @NonNull
  public final CardView planCard;

  @NonNull
  public final TextView planName;

  @NonNull
  public final TextView price;

  @NonNull
  public final Button selectButton;

  @NonNull
  public final TextView trialText;

  private CellSubscriptionPlanCardBinding(@NonNull CardView rootView,
      @NonNull TextView billingCycle, @NonNull TextView mostPopularBadge,
      @NonNull CardView planCard, @NonNull TextView planName, @NonNull TextView price,
      @NonNull Button selectButton, @NonNull TextView trialText) {
    this.rootView = rootView;
    this.billingCycle = billingCycle;
    this.mostPopularBadge = mostPopularBadge;
    this.planCard = planCard;
    this.planName = planName;
    this.price = price;
    this.selectButton = selectButton;
    this.trialText = trialText;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CellSubscriptionPlanCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellSubscriptionPlanCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // without adding the view. The view is then attached by hand only when asked, so parent must
    // be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.cell_subscription_plan_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellSubscriptionPlanCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labelled block with id still holding the ID just tried.
    // The code after the block can then report the first missing view in the order checked here.
    missingId: {
      id = R.id.billing_cycle;
      TextView billingCycle = ViewBindings.findChildViewById(rootView, id);
      if (billingCycle == null) {
        break missingId;
      }

      id = R.id.most_popular_badge;
      TextView mostPopularBadge = ViewBindings.findChildViewById(rootView, id);
      if (mostPopularBadge == null) {
        break missingId;
      }

      // The card is the root itself, not one of its children. A root that is not a CardView fails
      // here with ClassCastException rather than with the missing-ID error.
      CardView planCard = (CardView) rootView;

      id = R.id.plan_name;
      TextView planName = ViewBindings.findChildViewById(rootView, id);
      if (planName == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.select_button;
      Button selectButton = ViewBindings.findChildViewById(rootView, id);
      if (selectButton == null) {
        break missingId;
      }

      id = R.id.trial_text;
      TextView trialText = ViewBindings.findChildViewById(rootView, id);
      if (trialText == null) {
        break missingId;
      }

      return new CellSubscriptionPlanCardBinding((CardView) rootView, billingCycle, mostPopularBadge,
          planCard, planName, price, selectButton, trialText);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name. For example, if
    // only the price view is absent, the three earlier lookups succeed and the message ends with
    // the name for R.id.price.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
