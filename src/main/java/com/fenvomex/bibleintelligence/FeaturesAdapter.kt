/*
 * Shows a fixed list of seven features as RecyclerView rows, each with an icon, a title, a
 * selection highlight and an optional loading indicator. The adapter keeps two pieces of state,
 * the selected row index and the loading feature. onBindViewHolder turns these into flags for
 * FeatureViewHolder.bind. A tap moves the selection, redraws the old and new rows, then calls
 * onFeatureSelected. setLoadingFeature redraws only the rows that gain or lose the indicator.
 * Title size is set in pixels from a context whose font scale is forced to 1.0, so the system
 * text-size setting does not enlarge it.
 */
package com.fenvomex.bibleintelligence

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.welvanex.fenvomex.R
import com.welvanex.fenvomex.databinding.ItemFeatureBinding

class FeaturesAdapter(
    private val onFeatureSelected: (BibleIntelligenceService.Feature) -> Unit
) : RecyclerView.Adapter<FeaturesAdapter.FeatureViewHolder>() {

    /**
     * Copies the configuration so the caller's context is left untouched, then builds a new
     * context from the copy with fontScale 1.0; bind reads only its display density.
     */
    private fun createFontScaleIgnoredContext(context: Context): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.fontScale = 1.0f
        return context.createConfigurationContext(configuration)
    }

    /**
     * Index of the highlighted row; it starts at 0, so the first feature looks selected before any
     * tap.
     */
    private var selectedPosition = 0
    /**
     * Feature whose row shows the loading indicator, or null for none; onBindViewHolder compares
     * it by equality.
     */
    private var loadingFeature: BibleIntelligenceService.Feature? = null
    
    inner class FeatureViewHolder(private val binding: ItemFeatureBinding) : RecyclerView.ViewHolder(binding.root) {
        
        fun bind(feature: BibleIntelligenceService.Feature, isSelected: Boolean, isLoading: Boolean) {
            // Create normalized context ignoring system font scale for consistent sizing
            val normalizedContext = createFontScaleIgnoredContext(binding.root.context)
            // Converts 16 dp to pixels, for example density 2.75 gives 44 px; applying it as
            // COMPLEX_UNIT_PX skips the sp font-scale multiplication.
            val desiredTextSizePx = 16f * normalizedContext.resources.displayMetrics.density
            binding.featureTitle.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, 
                desiredTextSizePx
            )
            binding.featureIcon.setImageResource(getFeatureIcon(feature))
            // Rows come only from the features list, so the fallback title is reached only for a
            // feature outside that list.
            binding.featureTitle.text = when (feature) {
                is BibleIntelligenceService.Feature.BibleCommentary -> "Bible Commentary"
                is BibleIntelligenceService.Feature.ThematicCrossreferences -> "Thematic Cross-references"
                is BibleIntelligenceService.Feature.HistoricalContext -> "Historical Context"
                is BibleIntelligenceService.Feature.Biography -> "Biography"
                is BibleIntelligenceService.Feature.Geography -> "Geography"
                is BibleIntelligenceService.Feature.WordStudy -> "Word Studies"
                is BibleIntelligenceService.Feature.OriginalLanguageAnalysis -> "Original Language Analysis"
                else -> "Unknown Feature"
            }
            
            // Show/hide loading indicator
            binding.loadingIndicator.isVisible = isLoading
            
            // Safely handle selection state - only change background and icon tint
            try {
                if (isSelected) {
                    binding.root.setBackgroundColor(Color.parseColor("#1AAA0000")) // Light red overlay
                    binding.featureIcon.setColorFilter(Color.parseColor("#AA0000")) // Red tint
                } else {
                    binding.root.setBackgroundColor(Color.TRANSPARENT)
                    binding.featureIcon.clearColorFilter() // Remove tint when not selected
                }
            } catch (e: Exception) {
                // Fallback to safe default
                binding.root.setBackgroundColor(Color.TRANSPARENT)
                binding.featureIcon.clearColorFilter()
            }
            
            // The listener is replaced on every bind and captures this bind's feature; the
            // position is read at click time and is NO_POSITION while the row is removed or
            // awaiting layout, so such taps are ignored.
            binding.root.setOnClickListener {
                val currentPosition = bindingAdapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    val previousSelected = selectedPosition
                    selectedPosition = currentPosition
                    // Update both old and new positions to refresh their visual state
                    notifyItemChanged(previousSelected)
                    notifyItemChanged(selectedPosition)
                    onFeatureSelected(feature)
                }
            }
        }
        
        private fun getFeatureIcon(feature: BibleIntelligenceService.Feature): Int {
            return when (feature) {
                is BibleIntelligenceService.Feature.BibleCommentary -> R.drawable.ic_baseline_menu_book_24
                is BibleIntelligenceService.Feature.ThematicCrossreferences -> R.drawable.ic_baseline_share_24
                is BibleIntelligenceService.Feature.HistoricalContext -> R.drawable.ic_baseline_history_24
                is BibleIntelligenceService.Feature.Biography -> R.drawable.ic_baseline_person_24
                is BibleIntelligenceService.Feature.Geography -> R.drawable.ic_baseline_map_24
                is BibleIntelligenceService.Feature.WordStudy -> R.drawable.ic_baseline_text_fields_24
                is BibleIntelligenceService.Feature.OriginalLanguageAnalysis -> R.drawable.ic_baseline_translate_24
                else -> R.drawable.ic_baseline_help_24
            }
        }
    }
    
    /**
     * Pass null to clear the indicator; indexOf relies on equality, so a feature not in the list
     * is stored without refreshing any row.
     */
    fun setLoadingFeature(feature: BibleIntelligenceService.Feature?) {
        // The safe call logs "null" when clearing.
        android.util.Log.d("FeaturesAdapter", "setLoadingFeature called with: ${feature?.name}")
        val oldLoadingFeature = loadingFeature
        loadingFeature = feature
        
        // Update old loading item
        if (oldLoadingFeature != null) {
            val oldIndex = features.indexOf(oldLoadingFeature)
            if (oldIndex != -1) {
                android.util.Log.d("FeaturesAdapter", "Updating old loading item at index: $oldIndex")
                notifyItemChanged(oldIndex)
            }
        }
        
        // Update new loading item
        if (feature != null) {
            val newIndex = features.indexOf(feature)
            if (newIndex != -1) {
                android.util.Log.d("FeaturesAdapter", "Updating new loading item at index: $newIndex")
                notifyItemChanged(newIndex)
            }
        }
    }
    
    /**
     * Order defines row positions and therefore what selectedPosition refers to; although declared
     * below setLoadingFeature, it is set at construction.
     */
    private val features = listOf(
        BibleIntelligenceService.Feature.BibleCommentary,
        BibleIntelligenceService.Feature.ThematicCrossreferences,
        BibleIntelligenceService.Feature.HistoricalContext,
        BibleIntelligenceService.Feature.Biography,
        BibleIntelligenceService.Feature.Geography,
        BibleIntelligenceService.Feature.WordStudy,
        BibleIntelligenceService.Feature.OriginalLanguageAnalysis
    )
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
        val binding = ItemFeatureBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return FeatureViewHolder(binding)
    }
    
    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        val feature = features[position]
        val isSelected = position == selectedPosition
        val isLoading = feature == loadingFeature
        holder.bind(feature, isSelected, isLoading)
    }
    
    /**
     * Always seven, matching the features list.
     */
    override fun getItemCount() = features.size
}
