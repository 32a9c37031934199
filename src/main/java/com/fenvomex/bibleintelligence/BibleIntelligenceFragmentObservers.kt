/*
 * Suspend extensions on BibleIntelligenceFragment that collect view-model flows and push each
 * value into the fragment's views and features adapter. collectLoading and collectCurrentFeature
 * both set the adapter's loading feature: the loading flag decides whether a feature is marked,
 * and a feature change re-marks it only while loading. Views are reached through the nullable
 * _binding, so view updates are skipped while it is null.
 */
package com.fenvomex.bibleintelligence

import android.view.View
import kotlinx.coroutines.flow.collectLatest

internal suspend fun BibleIntelligenceFragment.collectContent() {
    // collectLatest cancels an unfinished update when newer content arrives.
    viewModel.content.collectLatest { content ->
        updateTextView(content)
        updateToolbarSubtitle(content)
    }
}

internal suspend fun BibleIntelligenceFragment.collectLoading() {
    viewModel.isLoading.collect { isLoading ->
        if (isLoading) {
            // The feature is read once when loading starts; later changes are handled by
            // collectCurrentFeature.
            val currentFeature = viewModel.currentFeature.value
            featuresAdapter.setLoadingFeature(currentFeature)
            _binding?.let { binding ->
                binding.deeperAnalysisButton.isEnabled = false
                binding.regenerateButton.isEnabled = false
                // Both buttons are disabled and dimmed to half alpha while loading, then restored
                // to full alpha.
                binding.deeperAnalysisButton.alpha = 0.5f
                binding.regenerateButton.alpha = 0.5f
            }
        } else {
            featuresAdapter.setLoadingFeature(null)
            _binding?.let { binding ->
                binding.deeperAnalysisButton.isEnabled = true
                binding.regenerateButton.isEnabled = true
                binding.deeperAnalysisButton.alpha = 1.0f
                binding.regenerateButton.alpha = 1.0f
            }
        }
    }
}

internal suspend fun BibleIntelligenceFragment.collectCurrentFeature() {
    viewModel.currentFeature.collect { feature ->
        if (viewModel.isLoading.value && feature != null) {
            featuresAdapter.setLoadingFeature(feature)
        }
    }
}

internal suspend fun BibleIntelligenceFragment.collectSubscribed() {
    viewModel.isSubscribed.collectLatest { subscribed ->
        _binding?.subscribeButton?.visibility = if (subscribed) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // Rate-limit visibility is recomputed on each subscription change, as showRateLimit also
        // does after setting its text.
        updateRateLimitVisibility()
    }
}

internal suspend fun BibleIntelligenceFragment.showRateLimit(text: String?) {
    _binding?.txtRateLimit?.text = text
    updateRateLimitVisibility()
}
