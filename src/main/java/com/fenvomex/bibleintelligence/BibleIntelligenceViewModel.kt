package com.fenvomex.bibleintelligence

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welvanex.fenvomex.Utilities
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BibleIntelligenceViewModel(private val context: Context? = null) : ViewModel() {
    companion object {
        private const val ERROR_PREFIX = "Error:"
        private const val NO_CONNECTION_PREFIX = "### No Internet" // OpenAIClient.internetConnectionErrorMessage
        private const val RATE_LIMIT_PREFIX = "Rate limit"
        private const val UI_UPDATE_DEBOUNCE_MS = 150L
        private const val FEATURE_SWITCH_COOLDOWN_MS = 2000L // 2 second cooldown
        private const val MIN_CONTENT_LENGTH = 50
        private const val LOADING_PREFIX = "Loading"
        /**
         * Applied in map order, with \b at each end that is a letter or digit, and matched
         * case-insensitively. The replacement
         * is inserted as written, so the case of the matched text is lost.
         */
        private val CONTENT_REPLACEMENTS = mapOf(
            "social justice" to "justice",
            "societal injustice" to "justice",
            "social injustice" to "injustice",
            " levant " to " Promised Land ",
            " levant." to " Promised Land.",
            " levant," to " Promised Land,",
            " levant;" to " Promised Land;"
        )
    }
    private val service = BibleIntelligenceService(context)
    val rateLimiter = RateLimiter()
    
    private val _content = MutableStateFlow<String>("")
    val content: StateFlow<String> = _content
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    private val _currentFeature = MutableStateFlow<BibleIntelligenceService.Feature?>(null)
    val currentFeature: StateFlow<BibleIntelligenceService.Feature?> = _currentFeature
    
    private val _isSubscribed = MutableStateFlow(false)
    val isSubscribed: StateFlow<Boolean> = _isSubscribed
    
    // Tracks whether the subscription status has been loaded
    private val _subscriptionStatusLoaded = MutableStateFlow(false)
    
    private val _passageInput = MutableStateFlow("")
    val passageInput: StateFlow<String> = _passageInput
    
    private var contentJob: Job? = null
    private var debounceJob: Job? = null

    private val _isUsingBudgetModel = MutableStateFlow(true)
    val isUsingBudgetModel: StateFlow<Boolean> = _isUsingBudgetModel

    // Request limit message, kept apart from rate limit messages
    private val _requestLimitMessage = MutableStateFlow("")
    val requestLimitMessage: StateFlow<String> = _requestLimitMessage

    // Cached count of used requests
    private val _usedRequests = MutableStateFlow(0)

    // Track when feature was last switched to prevent race conditions
    private var lastFeatureSwitchTime: Long? = null

    // Time of the last UI content update
    internal var lastUpdateTime = 0L

    // Content buffering for performance
    internal var pendingContent: String = ""

    // State for deeper analysis
    private var originalContentForDeeperAnalysis: String = ""
    private var isDeeperAnalysisMode: Boolean = false

    // Sets the passage input and fetches content
    fun setPassage(passage: String) {
        // The feature is kept. If none is set, content stays empty and nothing is fetched.
        isDeeperAnalysisMode = false
        originalContentForDeeperAnalysis = ""
        _content.value = ""
        _passageInput.value = passage
        fetchFeatureContent()
    }

    // Sets the feature and fetches content
    fun setFeature(feature: BibleIntelligenceService.Feature) {
        // Check if enough time has passed since last feature switch
        lastFeatureSwitchTime?.let { lastSwitchTime ->
            val timeSinceLastSwitch = System.currentTimeMillis() - lastSwitchTime
            // Too early a switch is deferred, not dropped. A switch at t=0 followed by a call at
            // t=500 waits 1500 ms and then runs setFeature again, which checks the cooldown anew.
            if (timeSinceLastSwitch < FEATURE_SWITCH_COOLDOWN_MS) {
                // Wait for cooldown period before processing the switch
                viewModelScope.launch {
                    delay(FEATURE_SWITCH_COOLDOWN_MS - timeSinceLastSwitch)
                    setFeature(feature)
                }
                return
            }
        }
        
        // Update last switch time
        lastFeatureSwitchTime = System.currentTimeMillis()
        
        // Cancel any ongoing requests first
        cancelStreaming()
        service.cancelCurrentRequest()
        
        // Reset state completely before updating
        isDeeperAnalysisMode = false
        originalContentForDeeperAnalysis = ""
        _isLoading.value = false
        // This starts with LOADING_PREFIX, so it is never counted as valid content.
        _content.value = "Loading..."  // Set explicit loading state
        
        // Update feature last to trigger a single content fetch
        _currentFeature.value = feature
        
        // Add small delay to ensure state update completes
        viewModelScope.launch {
            // Delays the fetch by 100 ms after the feature value is set.
            delay(100)  // 100ms delay
            fetchFeatureContent()
        }
    }

    // Sets passage and feature together
    fun setPassageAndFeature(passage: String, feature: BibleIntelligenceService.Feature) {
        // Cancel any ongoing requests first
        cancelStreaming()
        service.cancelCurrentRequest()
        
        // Reset state completely before updating
        isDeeperAnalysisMode = false
        originalContentForDeeperAnalysis = ""
        _isLoading.value = false
        // When both values are usable, fetchFeatureContent replaces this empty text with the
        // loading text at once.
        _content.value = ""  // Clear content explicitly
        
        // Update both values
        _passageInput.value = passage
        _currentFeature.value = feature
        
        // Only fetch content once after both values are set
        fetchFeatureContent()
    }

    private fun fetchFeatureContent() {
        // Without a feature or a non-blank passage, nothing is fetched, and content keeps whatever
        // the caller last set.
        val feature = _currentFeature.value ?: return
        val passage = _passageInput.value.takeIf { it.isNotBlank() } ?: return
        
        // Cancel any existing jobs
        contentJob?.cancel()
        debounceJob?.cancel()
        
        // Always show loading state immediately
        _content.value = "Loading..."
        
        // Wait for the subscription status before fetching
        if (!_subscriptionStatusLoaded.value) {
            // Suspends until checkSubscriptionStatus marks the status loaded, so limits use the
            // right tier. It is stored in contentJob so a later fetch cancels this wait. No fetch
            // happens until that status load completes.
            contentJob = viewModelScope.launch {
                _subscriptionStatusLoaded.first { it }
                fetchFeatureContentInternal(feature, passage)
            }
            return
        }
        
        fetchFeatureContentInternal(feature, passage)
    }

    /**
     * Cancels again because callers such as the wait at 161 reach this directly; only one fetch
     * stream may write to content at a time.
     */
    private fun fetchFeatureContentInternal(currentFeature: BibleIntelligenceService.Feature, passage: String) {
        contentJob?.cancel()
        contentJob = viewModelScope.launch {
            // The limit is checked before loading is set, so a refused request leaves isLoading
            // false and content showing the limit message instead of the loading text.
            if (!checkRateLimit()) return@launch
            
            _isLoading.value = true
            // A stream emits many times, but the request is counted once, on the first emission
            // that passes isValidContent.
            var hasSuccessfulContent = false
            try {
                service.fetchFeatureContent(
                    feature = currentFeature,
                    passage = passage,
                    isUsingBudgetModel = _isUsingBudgetModel.value
                ).collect { content ->
                    val processedContent = processContent(content)
                    debouncedContentUpdate(processedContent)
                    hasSuccessfulContent = handleSuccessfulContent(processedContent, hasSuccessfulContent)
                }
            } finally {
                // Runs on normal completion, error and cancellation alike, so the loading flag is
                // cleared whichever way the stream ends.
                _isLoading.value = false
            }
        }
    }

    // Applies whole-word, case-insensitive content replacements
    internal fun processContent(content: String): String {
        var processed = content
        CONTENT_REPLACEMENTS.forEach { (pattern, replacement) ->
            val start = if (pattern.first().isLetterOrDigit()) "\\b" else ""
            val end = if (pattern.last().isLetterOrDigit()) "\\b" else ""
            processed = Regex(start + Regex.escape(pattern) + end, RegexOption.IGNORE_CASE)
                .replace(processed, replacement)
        }
        return processed
    }

    fun cancelStreaming() {
        // First cancel all coroutine jobs
        contentJob?.cancel()
        debounceJob?.cancel()
        // Then cancel the service streaming
        service.cancelCurrentRequest()
    }

    // Throttles UI content updates
    internal fun debouncedContentUpdate(newContent: String) {
        // For system messages or errors, update immediately
        if (isErrorOrSystemMessage(newContent)) {
            // Errors and limit messages skip both the throttle and the deeper-analysis prefix, so
            // they replace everything shown.
            debounceJob?.cancel()
            _content.value = newContent
            return
        }
        
        // Check if we're in deeper analysis mode and need to append to original content
        pendingContent = if (isDeeperAnalysisMode && originalContentForDeeperAnalysis.isNotBlank()) {
            // Append new content to original for deeper analysis
            "$originalContentForDeeperAnalysis\n\n$newContent"
        } else {
            // In deeper-analysis mode each emission is shown below the earlier text, with a blank
            // line between them.
            newContent
        }
        
        val currentTime = System.currentTimeMillis()
        // Throttles to one update per 150 ms. For example, with the last update at 1000 and a call
        // at 1100, the gap is 100, so the write is scheduled 50 ms later. Further calls cancel and
        // reschedule it, and the latest pendingContent wins. The first call always updates at once
        // because lastUpdateTime starts at 0.
        if (currentTime - lastUpdateTime >= UI_UPDATE_DEBOUNCE_MS) {
            _content.value = pendingContent
            lastUpdateTime = currentTime
        } else {
            debounceJob?.cancel()
            debounceJob = viewModelScope.launch {
                delay(UI_UPDATE_DEBOUNCE_MS - (currentTime - lastUpdateTime))
                _content.value = pendingContent
                lastUpdateTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * The two contains checks match the texts built in getRateLimitExceededMessage; rewording
     * those texts changes which path they take here.
     */
    private fun isErrorOrSystemMessage(content: String): Boolean =
        content.startsWith(ERROR_PREFIX) ||
        content.startsWith(NO_CONNECTION_PREFIX) ||
        content.startsWith(RATE_LIMIT_PREFIX) ||
        content.contains("You have reached your daily limit") ||
        content.contains("You have used all")

    override fun onCleared() {
        super.onCleared()
        cancelStreaming()
        service.clearCache()
    }

    // Check subscription status
    fun checkSubscriptionStatus() {
        viewModelScope.launch {
            _isSubscribed.value = BibleIntelligence.isSubscribed(context)
            // Setting this releases any fetch waiting at 162.
            _subscriptionStatusLoaded.value = true
            
            // Refresh the request limit message
            updateRequestLimitMessage()
        }
    }

    // Builds the request limit message from the cached used-request count
    fun getRequestLimitMessage(): String {
        // Uses the cached count, which trails the limiter until the coroutine in
        // updateRequestLimitMessage finishes. Example: "Trial:3/15". The 250 and 15 must agree
        // with getRateLimitExceededMessage.
        val usedCount = _usedRequests.value
        
        return if (_isSubscribed.value) {
            "Limit:$usedCount/250"
        } else {
            "Trial:$usedCount/15"
        }
    }

    // Refreshes the used-request count and the request limit message
    private fun updateRequestLimitMessage() {
        viewModelScope.launch {
            // Runs asynchronously, so callers that read requestLimitMessage right after see the
            // old value.
            _usedRequests.value = rateLimiter.getUsedRequests(_isSubscribed.value)
            _requestLimitMessage.value = getRequestLimitMessage()
        }
    }

    private suspend fun checkRateLimit(): Boolean {
        if (!rateLimiter.canMakeRequest(_isSubscribed.value)) {
            _content.value = getRateLimitExceededMessage()
            return false
        }
        return true
    }

    private fun getRateLimitExceededMessage(): String = 
        if (_isSubscribed.value) {
            "You have reached your daily limit of 250 requests. Thank you for using Bible Intelligence! Your limit will reset tomorrow."
        } else {
            "You have used all 15 of your free requests. [Subscribe to Bible Intelligence](bibleintelligence://subscribe) for 250 requests per day and continue deepening your understanding of the Bible."
        }

    // Counts the request once valid content arrives
    internal suspend fun handleSuccessfulContent(
        processedContent: String,
        hasSuccessfulContent: Boolean
    ): Boolean {
        // Only count the request if we haven't counted it yet and we have valid content
        if (!hasSuccessfulContent && isValidContent(processedContent)) {
            // Counting happens after the first valid emission is displayed, not when the request
            // starts.
            rateLimiter.incrementRequestCount(_isSubscribed.value)
            // Update the message immediately after incrementing count
            updateRequestLimitMessage()
            return true
        }
        return hasSuccessfulContent
    }

    /**
     * This is checked against the new emission alone, never the merged deeper-analysis text.
     * Exactly 50 characters counts as invalid, as does anything starting with "Loading", such as
     * the placeholder text.
     */
    private fun isValidContent(content: String): Boolean =
        !(content.startsWith(ERROR_PREFIX) ||
          content.startsWith(RATE_LIMIT_PREFIX) ||
          content.startsWith(NO_CONNECTION_PREFIX) ||
          content.startsWith(LOADING_PREFIX)) &&
        content.length > MIN_CONTENT_LENGTH

    // Requests a deeper analysis appended to the current content
    fun requestDeeperAnalysis() {
        // Refuses to start while any fetch is loading, so two streams never compose into the same
        // content.
        if (_isLoading.value) return
        val feature = _currentFeature.value ?: return
        val passage = _passageInput.value.takeIf { it.isNotBlank() } ?: return
        val currentContent = _content.value.takeIf { it.isNotBlank() } ?: return
        
        // Store the original content and set deeper analysis mode
        originalContentForDeeperAnalysis = currentContent
        // Captured text includes whatever is shown now; every update in this mode prefixes it.
        isDeeperAnalysisMode = true
        
        // Show loading indicator while preserving existing content
        _content.value = currentContent + "\n\nLoading deeper analysis..."
        
        // Clear cache for the current feature
        service.clearCacheForFeature(feature)
        
        contentJob?.cancel()
        contentJob = viewModelScope.launch {
            if (!checkRateLimit()) return@launch
            
            _isLoading.value = true
            var hasSuccessfulContent = false
            try {
                // Always uses the non-budget model, whatever isUsingBudgetModel holds, and passes
                // the shown text as existing insights.
                service.fetchFeatureContent(
                    feature = feature,
                    passage = passage,
                    isUsingBudgetModel = false,
                    previousContent = currentContent,
                    forceRefresh = true
                ).collect { content ->
                    val processedContent = processContent(content)
                    debouncedContentUpdate(processedContent)
                    hasSuccessfulContent = handleSuccessfulContent(processedContent, hasSuccessfulContent)
                }
            } finally {
                // Mode is reset even on cancellation. A debounce write already scheduled still
                // shows the merged pendingContent.
                _isLoading.value = false
                // Reset deeper analysis mode
                isDeeperAnalysisMode = false
                originalContentForDeeperAnalysis = ""
            }
        }
    }

    // Method to regenerate content for the current feature and passage
    fun regenerateContent() {
        if (_isLoading.value) return
        val feature = _currentFeature.value ?: return
        val passage = _passageInput.value.takeIf { it.isNotBlank() } ?: return
        
        // The limit is checked here before the cache is cleared, and again inside the fetch it
        // starts.
        viewModelScope.launch {
            if (!checkRateLimit()) return@launch
            
            // Clear cache for this passage
            service.clearCacheForPassage(feature, passage)
            
            // Clear current content to show loading indicator
            _content.value = ""
            
            // Fetch fresh content
            fetchFeatureContent()
        }
    }

    // Method to clear displayed content
    fun clearContent() {
        _content.value = ""
    }

    /**
     * Retries the current request with error recovery mechanisms.
     * This method will:
     * 1. Cancel any ongoing requests
     * 2. Reset the content
     * 3. Start a new request with force regenerate
     */
    fun retryCurrentRequest() {
        val feature = _currentFeature.value ?: return
        val passage = _passageInput.value.takeIf { it.isNotBlank() } ?: return
        
        // Cancel any ongoing requests
        cancelStreaming()
        service.cancelCurrentRequest()
        
        // Reset content
        _content.value = ""
        
        // Clear cache for this feature to ensure fresh content
        service.clearCacheForFeature(feature)
        
        // Start a new request with force regenerate
        contentJob?.cancel()
        // This path neither checks the rate limit nor counts the request. Each emission is written
        // straight to content without throttling or deeper-analysis merging.
        contentJob = viewModelScope.launch {
            _isLoading.value = true
            try {
                service.fetchFeatureContent(
                    feature = feature,
                    passage = passage,
                    isUsingBudgetModel = _isUsingBudgetModel.value,
                    forceRefresh = true
                ).collect { content ->
                    _content.value = processContent(content)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    // Provide a method to clear all cache
    fun clearAllCache() {
        service.clearAllCache()
    }

    // Get cache statistics
    fun getCacheInfo(): BibleIntelligenceCache.CacheInfo? {
        return service.getCacheInfo()
    }

    /**
     * Called when the user wants to submit an issue/bug report from the UI.
     * @param context Needed for user name lookup.
     * @param userComment The user's description of the issue.
     * @param onResult Callback with (success: Boolean, errorMessage: String?)
     */
    fun submitIssue(context: Context, userComment: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val passage = _passageInput.value
                val content = _content.value
                val option = _currentFeature.value?.name ?: ""
                val userName = Utilities.getUserName(context)
                val feedbackData = FeedbackData(
                    "Report Issue",
                    userComment,
                    passage,
                    content,
                    option,
                    userName
                )
                val response = SupabaseClient.submitFeedback(feedbackData)
                // Success is judged by the presence of a message, not by the absence of an error.
                if (response.message != null) {
                    onResult(true, null)
                } else {
                    onResult(false, response.error ?: "Unknown error")
                }
            } catch (e: Exception) {
                // e.message may be null, so the callback can receive false with no text.
                onResult(false, e.message)
            }
        }
    }

    /**
     * Called when the user wants to submit a rating from the UI.
     * @param context Needed for user name lookup.
     * @param rating The user's rating (1-5)
     * @param explanation The user's explanation for the rating
     * @param onResult Callback with (success: Boolean, errorMessage: String?)
     */
    fun submitRating(context: Context, rating: Int, explanation: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val modelStr = if (_isUsingBudgetModel.value) "budget model" else "premium model"
                val comment = "User rated the content $rating out of 5 ($modelStr)"
                val fullComment = if (explanation.isNotEmpty()) "$comment: $explanation" else comment
                
                // The rating goes in the first field, where submitIssue puts "Report Issue", and
                // the feature name goes in the field that submitIssue also uses for it.
                val option = "Rated $rating"
                val passage = _passageInput.value
                val content = _content.value
                val featureName = _currentFeature.value?.name ?: ""
                val userName = Utilities.getUserName(context)
                
                val feedbackData = FeedbackData(
                    option,
                    fullComment,
                    passage,
                    content,
                    featureName,
                    userName
                )
                val response = SupabaseClient.submitFeedback(feedbackData)
                if (response.message != null) {
                    onResult(true, null)
                } else {
                    onResult(false, response.error ?: "Unknown error")
                }
            } catch (e: Exception) {
                onResult(false, e.message)
            }
        }
    }
}
