/*
 * Moves a vertical LinearLayout up and down by changing its translationY, between 0 (fully shown)
 * and height minus peekHeight (only the peek strip visible). After each bounds change, a posted
 * block picks the start position from a stored preference, from a one-time computed fit, or from
 * the collapsed default. Drags move the sheet, and on release the position is stored under the
 * same preference key and a coarse state is reported. Registered callbacks get onSlide on every
 * move and on setup, and onStateChanged on release. The stored value is negative for an absolute
 * pixel translation and positive for an older 0–100 slide percentage, and 0 means nothing is
 * stored.
 */
package com.fenvomex.bibleintelligence

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import com.welvanex.android.extensions.Preferences

class FreeDraggableBottomSheet @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * States passed to onStateChanged; only these three are reported, and only from
     * settleAtCurrentPosition.
     */
    companion object {
        const val STATE_SETTLING = 1
        const val STATE_EXPANDED = 3
        const val STATE_COLLAPSED = 4
    }

    private var lastTouchY = 0f
    private var isBeingDragged = false
    private var touchSlop = 0
    /**
     * Set once the computed fit has run in setupInitialPosition; it keeps that branch from running
     * again and gates updatePositionForPrivacyView.
     */
    private var hasAppliedIntelligentPositioning = false
    /**
     * Turned on only through enableIntelligentPositioning.
     */
    private var useIntelligentPositioning = false
    /**
     * Height in pixels of the strip left visible when collapsed; init replaces this 50 with 50dp.
     * The setter only requests a layout, and translationY is recomputed only when onLayout reports
     * changed bounds.
     */
    var peekHeight = 50
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Listener contract: onSlide gets 0 when collapsed and 1 when fully expanded, and
     * onStateChanged gets one of the companion constants.
     */
    abstract class BottomSheetCallback {
        abstract fun onStateChanged(bottomSheet: View, newState: Int)
        abstract fun onSlide(bottomSheet: View, slideOffset: Float)
    }

    /**
     * Callbacks are called in the order they were added; one added twice is called twice, and
     * remove drops only its first occurrence.
     */
    private val callbacks = mutableListOf<BottomSheetCallback>()

    init {
        // Minimum finger travel, in pixels, before a move counts as a drag.
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        val density = context.resources.displayMetrics.density
        peekHeight = (50 * density).toInt()
        orientation = VERTICAL
    }

    /**
     * Every change of bounds (first layout, rotation, resize) recomputes the start position, so a
     * position set by dragging is replaced by whatever the stored preference yields.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) {
            setupInitialPosition()
        }
    }

    private fun setupInitialPosition() {
        // Deferred to a later message loop pass, so it runs after the current layout has finished
        // and callbacks are not called from inside onLayout.
        post {
            Log.d("FreeDraggableBottomSheet", "=== SETUP INITIAL POSITION POST BLOCK ===")
            // 0 is both the default and the value for nothing stored, so a stored 0 falls through
            // to the other branches.
            val savedOffset = Preferences.getInt("BibleIntelligenceBottomSheetOffset", 0)
            val savedSlideOffset = savedOffset / 100f

            val childHeight = height
            // Translation that leaves only peekHeight visible; for example, height 1000 with
            // peekHeight 150 gives 850, and a height below peekHeight makes this negative.
            val collapsedTranslation = (childHeight - peekHeight).toFloat()
            val expandedTranslation = 0f
            
            Log.d("FreeDraggableBottomSheet", "=== POSITION CALCULATION DEBUG ===")
            Log.d("FreeDraggableBottomSheet", "Saved offset: $savedOffset ($savedSlideOffset)")
            Log.d("FreeDraggableBottomSheet", "childHeight=$childHeight, peekHeight=$peekHeight")
            Log.d("FreeDraggableBottomSheet", "collapsedTranslation=$collapsedTranslation, expandedTranslation=$expandedTranslation")
            Log.d("FreeDraggableBottomSheet", "useIntelligentPositioning=$useIntelligentPositioning, hasAppliedIntelligentPositioning=$hasAppliedIntelligentPositioning")
            
            // Priority: any stored value first, then the one-time fit, then collapsed.
            val calculatedTranslation = when {
                savedOffset != 0 -> {
                    Log.d("FreeDraggableBottomSheet", "*** LOADING SAVED POSITION PATH ***")
                    when {
                        savedOffset < 0 -> {
                            // Negative values store the absolute translation
                            val absoluteTranslation = maxOf(expandedTranslation, minOf(collapsedTranslation, (-savedOffset).toFloat()))
                            Log.d("FreeDraggableBottomSheet", "Loading absolute translation: $absoluteTranslation (from saved $savedOffset)")
                            absoluteTranslation
                        }
                        else -> {
                            // Old slideOffset format - convert for backwards compatibility
                            Log.d("FreeDraggableBottomSheet", "Loading old slideOffset format: $savedSlideOffset")
                            when {
                                // Old values of 99 or more snap to fully expanded.
                                savedSlideOffset >= 0.99f -> {
                                    Log.d("FreeDraggableBottomSheet", "Saved position is expanded (>= 0.99)")
                                    expandedTranslation
                                }
                                else -> {
                                    // Linear map from the 0..1 slide fraction to translation: a
                                    // stored 40 with collapsed 850 gives 0 + 850 * 0.6 = 510.
                                    val result = expandedTranslation + (collapsedTranslation - expandedTranslation) * (1 - savedSlideOffset)
                                    Log.d("FreeDraggableBottomSheet", "Interpolated position: $result = $expandedTranslation + (($collapsedTranslation - $expandedTranslation) * (1 - $savedSlideOffset))")
                                    result
                                }
                            }
                        }
                    }.also {
                        Log.d("FreeDraggableBottomSheet", "Final calculated position from saved: $it")
                    }
                }
                // The flag is set before computing, so later layout changes skip this branch; once
                // the posted save below has run, later layouts take the stored-value branch
                // instead.
                useIntelligentPositioning && !hasAppliedIntelligentPositioning -> {
                    Log.d("FreeDraggableBottomSheet", "*** FIRST TIME INTELLIGENT POSITIONING PATH ***")
                    hasAppliedIntelligentPositioning = true
                    calculateIntelligentPosition().also {
                        Log.d("FreeDraggableBottomSheet", "Intelligent position calculated: $it")
                        val finalTranslation = it
                        // Stored on a later pass as a negative absolute translation, the same
                        // encoding a drag uses; a computed translation under 1 px stores 0, which
                        // reads back as nothing stored.
                        post {
                            Log.d("FreeDraggableBottomSheet", "=== SAVING INTELLIGENT POSITION ===")
                            val positionValue = (-finalTranslation).toInt()
                            Log.d("FreeDraggableBottomSheet", "Saving absolute translation: $finalTranslation")
                            Preferences.putInt("BibleIntelligenceBottomSheetOffset", positionValue)
                            Log.d("FreeDraggableBottomSheet", "Saved absolute translation to preferences: BibleIntelligenceBottomSheetOffset=$positionValue")
                        }
                    }
                }
                else -> {
                    Log.d("FreeDraggableBottomSheet", "*** DEFAULT COLLAPSED POSITION PATH ***")
                    Log.d("FreeDraggableBottomSheet", "Using default collapsed position: $collapsedTranslation")
                    collapsedTranslation
                }
            }

            // Set directly with no animation; on the fit path calculateIntelligentPosition also
            // posts the same value, so it is set a second time.
            translationY = calculatedTranslation
            Log.d("FreeDraggableBottomSheet", "=== FINAL TRANSLATION SET: $translationY ===")
            Log.d("FreeDraggableBottomSheet", "=== END POSITION CALCULATION DEBUG ===")
            
            // Notify callbacks of position
            val slideOffset = if (collapsedTranslation != expandedTranslation) {
                (collapsedTranslation - translationY) / (collapsedTranslation - expandedTranslation)
            } else 0f

            // Reports the start position as a slide fraction: translation 425 with collapsed 850
            // gives 0.5, and a height equal to peekHeight gives 0. No state change is reported
            // here.
            callbacks.forEach { it.onSlide(this, slideOffset) }
        }
    }

    /**
     * Down, move, up and cancel are all consumed here; any other action goes to LinearLayout.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // rawY is in screen coordinates, so moving the view with translationY does not
                // shift the reference point the way view-relative y would.
                lastTouchY = event.rawY
                isBeingDragged = false
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaY = event.rawY - lastTouchY

                // A drag starts only once travel from the down point exceeds touchSlop; lastTouchY
                // is not updated before that, so the first applied delta includes the slop
                // distance.
                if (!isBeingDragged && Math.abs(deltaY) > touchSlop) {
                    isBeingDragged = true
                }

                if (isBeingDragged) {
                    moveSheet(deltaY)
                    // Updated only while dragging, so each later delta is the step since the
                    // previous move.
                    lastTouchY = event.rawY
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isBeingDragged) {
                    // A tap without a drag stores nothing and reports no state.
                    settleAtCurrentPosition()
                    isBeingDragged = false
                }
                return true
            }
        }

        return super.onTouchEvent(event)
    }

    private fun moveSheet(deltaY: Float) {
        val childHeight = height
        val collapsedTranslation = (childHeight - peekHeight).toFloat()
        val expandedTranslation = 0f

        // Clamps to [0, collapsed]: translation 800 plus a delta of 100 with collapsed 850 stops
        // at 850. If collapsed is negative, the clamp yields 0.
        val newTranslation = maxOf(expandedTranslation, minOf(collapsedTranslation, translationY + deltaY))
        translationY = newTranslation

        // Calculate slide offset for callbacks (0 = fully collapsed, 1 = fully expanded)
        val slideOffset = if (collapsedTranslation != expandedTranslation) {
            (collapsedTranslation - newTranslation) / (collapsedTranslation - expandedTranslation)
        } else 0f

        // Fraction is 0 at collapsed and 1 at expanded, so 425 of 850 gives 0.5; it is 0 when
        // height equals peekHeight.
        callbacks.forEach { it.onSlide(this, slideOffset) }
    }

    /**
     * Stores the final translation and reports a coarse state; the sheet stays where it was
     * released and is not moved to a snap point.
     */
    private fun settleAtCurrentPosition() {
        val childHeight = height
        val collapsedTranslation = (childHeight - peekHeight).toFloat()
        val expandedTranslation = 0f

        val slideOffset = if (collapsedTranslation != expandedTranslation) {
            (collapsedTranslation - translationY) / (collapsedTranslation - expandedTranslation)
        } else 0f

        // A fully expanded sheet (translation under 1 px) stores -1, a translation of 1 px, because
        // 0 would read back as nothing saved.
        val positionValue = (-translationY).toInt().takeIf { it != 0 } ?: -1
        // For example, translationY 300.7 truncates to 300 and stores -300.
        Preferences.putInt("BibleIntelligenceBottomSheetOffset", positionValue)
        Log.d("FreeDraggableBottomSheet", "Saved manual position: translationY=$translationY -> absoluteTranslation=$positionValue")
        
        // Determine the resulting state from the position
        val newState = when {
            // Fractions at or above 0.9 report expanded and those at or below 0.1 report
            // collapsed; anything between reports STATE_SETTLING while the sheet stays where it
            // was released.
            slideOffset >= 0.9f -> STATE_EXPANDED
            slideOffset <= 0.1f -> STATE_COLLAPSED
            else -> STATE_SETTLING
        }
        
        callbacks.forEach { it.onStateChanged(this, newState) }
    }

    fun addBottomSheetCallback(callback: BottomSheetCallback) {
        callbacks.add(callback)
    }

    fun removeBottomSheetCallback(callback: BottomSheetCallback) {
        callbacks.remove(callback)
    }
    
    /**
     * Takes effect only if called before setupInitialPosition runs with nothing stored, since the
     * stored-value branch is checked first.
     */
    fun enableIntelligentPositioning() {
        Log.d("FreeDraggableBottomSheet", "enableIntelligentPositioning() called")
        useIntelligentPositioning = true
    }
    
    /**
     * Re-fits the sheet once the privacy view's height is known, and only after the one-time fit
     * has run. The new translation is applied on a later pass and is neither stored nor reported
     * to callbacks.
     */
    fun updatePositionForPrivacyView(privacyViewHeight: Int) {
        // Only recalculate if we're using intelligent positioning and it was already applied for the first time
        if (useIntelligentPositioning && hasAppliedIntelligentPositioning) {
            // If the user has a preference saved, don't override it
            val savedOffset = Preferences.getInt("BibleIntelligenceBottomSheetOffset", 0)
            // Returns early only on a positive stored value (the older slide format); negative
            // absolute translations, including the one written by the fit path, do not stop the
            // update.
            if (savedOffset > 0) {
                Log.d("FreeDraggableBottomSheet", "User has saved preference ($savedOffset), skipping privacy view update")
                return
            }
            
            Log.d("FreeDraggableBottomSheet", "==== UPDATE POSITION FOR PRIVACY VIEW ====")
            Log.d("FreeDraggableBottomSheet", "updatePositionForPrivacyView: privacyViewHeight=$privacyViewHeight")
            
            val density = context.resources.displayMetrics.density
            val parentView = parent as? View
            // Falls back to screen height when the parent is not a View.
            val availableHeight = parentView?.height ?: context.resources.displayMetrics.heightPixels
            val childHeight = height
            
            Log.d("FreeDraggableBottomSheet", "Layout metrics: availableHeight=$availableHeight, childHeight=$childHeight, density=$density")
            
            // Check if this is a tablet in landscape (debug tablet issues)
            val screenWidth = context.resources.displayMetrics.widthPixels
            val screenHeight = context.resources.displayMetrics.heightPixels
            // Used only for logging.
            val isTabletLandscape = screenWidth > screenHeight && screenWidth > 1200 // Rough tablet detection
            
            if (isTabletLandscape) {
                Log.d("FreeDraggableBottomSheet", "*** TABLET LANDSCAPE DETECTED - Special debugging ***")
                Log.d("FreeDraggableBottomSheet", "Screen: ${screenWidth}x${screenHeight}")
            }
            
            // Use the SAME FIXED top content requirement as initial positioning
            val FIXED_MIN_TOP_CONTENT = (200 * density).toInt() // Fixed 200dp
            
            // Fixed height requirements for privacy - simple and predictable
            val dragHandleHeight = (28 * density).toInt()
            val featureItemHeight = (44 * density).toInt()
            val featureCount = 7
            // At density 2 this is 56 + 88 * 7 = 672 px.
            val requiredFeaturesHeight = dragHandleHeight + (featureItemHeight * featureCount)
            
            // Simple algorithm: show everything if it fits at the same height as initial positioning, otherwise use remaining space
            val totalRequiredBottom = requiredFeaturesHeight + privacyViewHeight + (16 * density).toInt() // Add padding
            val availableForBottom = availableHeight - FIXED_MIN_TOP_CONTENT
            // For example, at density 2 a parent of 1800 px leaves 1800 - 400 = 1400 px; a 100 px
            // privacy view needs 672 + 100 + 32 = 804, which fits, so the sheet shows 804 px.
            val maxBottomSheetHeight = if (availableForBottom >= totalRequiredBottom) {
                totalRequiredBottom // Can fit everything at initial height - keep initial size
            } else {
                availableForBottom // Can't fit everything - use available space
            }
            // Sheet height minus the wanted visible part, floored at 0; unlike
            // calculateIntelligentPosition, this is not clamped to the collapsed bound.
            val newTranslation = maxOf(0f, (childHeight - maxBottomSheetHeight).toFloat())
            
            Log.d("FreeDraggableBottomSheet", "Fixed algorithm: FIXED_MIN_TOP_CONTENT=${FIXED_MIN_TOP_CONTENT}px (200dp)")
            Log.d("FreeDraggableBottomSheet", "Space calculation: totalRequiredBottom=$totalRequiredBottom, availableForBottom=$availableForBottom")
            Log.d("FreeDraggableBottomSheet", "Result: idealBottomSheetHeight=$maxBottomSheetHeight, newTranslation=$newTranslation")
            Log.d("FreeDraggableBottomSheet", "Can show all features without scrolling: ${availableForBottom >= totalRequiredBottom}")
            
            Log.d("FreeDraggableBottomSheet", "==== END UPDATE POSITION ====")
            
            // Apply the new position
            post {
                translationY = newTranslation
                Log.d("FreeDraggableBottomSheet", "Applied new translation: $newTranslation")
            }
        } else {
            Log.d("FreeDraggableBottomSheet", "Skipping privacy view update - not using intelligent positioning or not first time")
        }
    }
    
    /**
     * Computes how far down to translate the sheet so the visible part holds the handle, seven
     * rows, the privacy view if shown and padding, while leaving 200dp of parent height above it.
     * It also posts the result to translationY and returns it.
     */
    private fun calculateIntelligentPosition(): Float {
        val screenHeight = context.resources.displayMetrics.heightPixels
        val density = context.resources.displayMetrics.density

        // Use fixed minimum top content
        Log.d("FreeDraggableBottomSheet", "=== STARTING INTELLIGENT POSITIONING ===")
        Log.d("FreeDraggableBottomSheet", "screenHeight=$screenHeight, density=$density")
        
        val FIXED_MIN_TOP_CONTENT = (200 * density).toInt() // Fixed 200dp
        
        // Fixed height requirements - simple and predictable
        val dragHandleHeight = (28 * density).toInt()
        val featureItemHeight = (44 * density).toInt()
        val featureCount = 7
        val requiredFeaturesHeight = dragHandleHeight + (featureItemHeight * featureCount)
        Log.d("FreeDraggableBottomSheet", "dragHandleHeight=$dragHandleHeight, featureItemHeight=$featureItemHeight")
        Log.d("FreeDraggableBottomSheet", "requiredFeaturesHeight=$requiredFeaturesHeight (for $featureCount features)")
        
        // Get available space for bottom sheet
        val parentView = parent as? View
        val availableHeight = parentView?.height ?: screenHeight
        Log.d("FreeDraggableBottomSheet", "parentView=$parentView, availableHeight=$availableHeight")
        
        // Check if this is a tablet in landscape for initial positioning
        val screenWidth = context.resources.displayMetrics.widthPixels
        val isTabletLandscape = screenWidth > screenHeight && screenWidth > 1200 // Rough tablet detection
        
        if (isTabletLandscape) {
            Log.d("FreeDraggableBottomSheet", "*** INITIAL TABLET LANDSCAPE DETECTED ***")
            Log.d("FreeDraggableBottomSheet", "Screen: ${screenWidth}x${screenHeight}")
        }
        
        // Calculate child height (actual bottom sheet height)
        val childHeight = height
        Log.d("FreeDraggableBottomSheet", "childHeight=$childHeight")
        
        // Try to include privacy view in calculation if it exists and is visible
        val privacyPolicyView = parentView?.findViewById<View>(
            context.resources.getIdentifier("privacy_policy_view", "id", context.packageName)
        )
        // The privacy view is looked up by resource name among the parent's descendants; an absent
        // or non-visible view counts as 0 height.
        val privacyPolicyHeight = if (privacyPolicyView != null && privacyPolicyView.visibility == View.VISIBLE) {
            privacyPolicyView.height
        } else 0
        Log.d("FreeDraggableBottomSheet", "privacyPolicyHeight=$privacyPolicyHeight")
        
        // Negative when the parent is shorter than 200dp; that value then becomes the ideal
        // height, and the resulting translation exceeds childHeight until it is clamped below.
        val maxBottomSheetHeight = availableHeight - FIXED_MIN_TOP_CONTENT
        
        Log.d("FreeDraggableBottomSheet", "Initial positioning: FIXED_MIN_TOP_CONTENT=${FIXED_MIN_TOP_CONTENT}px (200dp)")
        
        Log.d("FreeDraggableBottomSheet", "FIXED_MIN_TOP_CONTENT=$FIXED_MIN_TOP_CONTENT, maxBottomSheetHeight=$maxBottomSheetHeight")
        
        // A sheet shorter than the handle plus the rows is shown fully.
        val translation = if (childHeight < requiredFeaturesHeight) {
            // Even at minimum heights, we can't fit - show bottom sheet fully as fallback
            Log.d("FreeDraggableBottomSheet", "Bottom sheet too small ($childHeight < $requiredFeaturesHeight), showing fully")
            0f
        } else {
            // Simple algorithm: show everything if it fits, otherwise use available space
            val totalRequiredBottom = requiredFeaturesHeight + privacyPolicyHeight + (16 * density).toInt() // Add padding
            val idealBottomSheetHeight = if (maxBottomSheetHeight >= totalRequiredBottom) {
                totalRequiredBottom // Can fit everything - use required height  
            } else {
                maxBottomSheetHeight // Can't fit everything - use available space
            }
            
            // Calculate translation: we want to hide the top content, so move bottom sheet down
            val calculatedTranslation = maxOf(0f, (childHeight - idealBottomSheetHeight).toFloat())
            
            Log.d("FreeDraggableBottomSheet", "Simple algorithm: totalRequiredBottom=$totalRequiredBottom, availableForBottom=$maxBottomSheetHeight")
            Log.d("FreeDraggableBottomSheet", "Result: idealBottomSheetHeight=$idealBottomSheetHeight, translation=$calculatedTranslation")
            Log.d("FreeDraggableBottomSheet", "Can show all features without scrolling: ${maxBottomSheetHeight >= totalRequiredBottom}")
            
            calculatedTranslation
        }
        
        // Ensure translation doesn't exceed maximum and log final calculations
        val collapsedTranslation = (childHeight - peekHeight).toFloat()
        // The upper bound is floored at 0, so a sheet shorter than peekHeight resolves to 0.
        val finalTranslation = translation.coerceIn(0f, maxOf(0f, collapsedTranslation))
        Log.d("FreeDraggableBottomSheet", "collapsedTranslation=$collapsedTranslation, expandedTranslation=0.0")
        Log.d("FreeDraggableBottomSheet", "finalTranslation=$finalTranslation (after coerceIn)")
        Log.d("FreeDraggableBottomSheet", "=== INTELLIGENT POSITIONING COMPLETE ===")
        
        // Apply the translation on the next message loop pass
        post {
            // Queued from inside setupInitialPosition's posted block, so it runs after that block
            // has already set the same value.
            translationY = finalTranslation
            Log.d("FreeDraggableBottomSheet", "Applied translation immediately: $finalTranslation")
        }
        
        return finalTranslation
    }
}
