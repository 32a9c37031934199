/*
 * Shows subscription plans as cards in a RecyclerView and reports the plan whose select button is
 * tapped to an OnPlanSelectedListener. Holders are inflated from one card layout and look up their
 * child views once. Each bind then rewrites every text, visibility, colour and click action from
 * the plan, because a holder is reused for other positions. The adapter reads the list it was
 * given on every size and bind call, so changes to that list need a notify call to appear.
 */
package com.welvanex.fenvomex;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SubscriptionPlanAdapter extends RecyclerView.Adapter<SubscriptionPlanAdapter.PlanViewHolder> {

    private List<FragSubscriptionUpgrade.SubscriptionPlan> plans;
    private OnPlanSelectedListener listener;

    public interface OnPlanSelectedListener {
        void onPlanSelected(FragSubscriptionUpgrade.SubscriptionPlan plan);
    }

    public SubscriptionPlanAdapter(List<FragSubscriptionUpgrade.SubscriptionPlan> plans,
                                   OnPlanSelectedListener listener) {
        // The list is kept by reference; getItemCount and onBindViewHolder read it live.
        this.plans = plans;
        // May be null, in which case taps are ignored.
        this.listener = listener;
    }

    @NonNull
    @Override
    public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView attach the card itself while the
        // parent's layout params still apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_subscription_plan_card, parent, false);
        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {
        FragSubscriptionUpgrade.SubscriptionPlan plan = plans.get(position);
        holder.bind(plan);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * Inner, non-static, so the click lambda in bind can read the adapter's listener field at tap
     * time.
     */
    class PlanViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView planNameText;
        private TextView billingCycleText;
        private TextView priceText;
        private TextView trialText;
        private TextView mostPopularBadge;
        private TextView selectButton;

        public PlanViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.plan_card);
            planNameText = itemView.findViewById(R.id.plan_name);
            billingCycleText = itemView.findViewById(R.id.billing_cycle);
            priceText = itemView.findViewById(R.id.price);
            trialText = itemView.findViewById(R.id.trial_text);
            mostPopularBadge = itemView.findViewById(R.id.most_popular_badge);
            selectButton = itemView.findViewById(R.id.select_button);
        }

        /**
         * Background colour takes the first matching rule: most popular, then intelligence with
         * pro, then intelligence alone, otherwise white. For example, a most-popular plan that
         * also has intelligence still gets the light orange card.
         */
        public void bind(FragSubscriptionUpgrade.SubscriptionPlan plan) {
            // Set plan details
            planNameText.setText(plan.name);
            billingCycleText.setText(plan.billingCycle);
            priceText.setText(plan.price);

            // Handle trial text
            if (plan.hasTrial && plan.trialText != null) {
                trialText.setText(plan.trialText);
                trialText.setVisibility(View.VISIBLE);
            } else {
                // Hiding must be explicit because a recycled holder may still show a previous
                // plan's trial text. A plan with hasTrial true but a null trialText also lands
                // here.
                trialText.setVisibility(View.GONE);
            }

            // Show/hide most popular badge
            mostPopularBadge.setVisibility(plan.isMostPopular ? View.VISIBLE : View.GONE);

            // Set card background color based on plan features
            if (plan.isMostPopular) {
                // Highlight most popular plan
                cardView.setCardBackgroundColor(Color.parseColor("#FFF3E0")); // Light orange
            } else if (plan.hasIntelligence && plan.hasPro) {
                // Intelligence + Pro plans get a premium background
                cardView.setCardBackgroundColor(Color.parseColor("#F3E5F5")); // Light purple
            } else if (plan.hasIntelligence) {
                // Intelligence plans get a special background
                cardView.setCardBackgroundColor(Color.parseColor("#E3F2FD")); // Light blue
            } else {
                // Regular cards
                cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            // Set button text based on plan type
            if (plan.billingCycle.equals("Lifetime")) {
                // The "Lifetime" check comes before the trial check, so a lifetime plan with a
                // trial still says Purchase Once. billingCycle must be non-null because equals is
                // called on it.
                selectButton.setText("Purchase Once");
            } else if (plan.hasTrial) {
                selectButton.setText("Start Free Trial");
            } else {
                selectButton.setText("Subscribe");
            }

            // Handle select button click
            selectButton.setOnClickListener(v -> {
                // The lambda captures this bind's plan and is replaced on every bind, so a
                // recycled card reports the plan it currently shows.
                if (listener != null) {
                    listener.onPlanSelected(plan);
                }
            });
        }
    }
}
