/*
 * Shows the manage-subscription button only for an active subscription and sets the facing margins
 * of the terms and privacy buttons: zero when it is shown, 16 dp each otherwise. The function
 * returns without changes when the fragment's binding is null.
 */
package com.fenvomex.bibleintelligence

import android.widget.LinearLayout

import androidx.core.view.isVisible

import com.welvanex.fenvomex.databinding.FragmentBibleIntelligenceBinding

internal suspend fun updateSubscriptionLayout(
    fragment: BibleIntelligenceFragment,
    hasActiveSubscription: Boolean,
) {
    val binding: FragmentBibleIntelligenceBinding = fragment._binding ?: return
    binding.manageSubscriptionButton.isVisible = hasActiveSubscription
    if (hasActiveSubscription) {
        (binding.termsButton.layoutParams as? LinearLayout.LayoutParams)?.marginEnd = 0
        (binding.privacyPolicyButton.layoutParams as? LinearLayout.LayoutParams)?.marginStart = 0
    } else {
        // For example, density 3.0 gives 48 px, and toInt drops any fraction; params that are not
        // LinearLayout ones are skipped by the safe cast.
        val spacing = (16 * fragment.resources.displayMetrics.density).toInt()
        (binding.termsButton.layoutParams as? LinearLayout.LayoutParams)?.marginEnd = spacing
        (binding.privacyPolicyButton.layoutParams as? LinearLayout.LayoutParams)?.marginStart = spacing
    }
}
