package com.fenvomex.bibleintelligence

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Main service for Bible Intelligence Hub features
 */
class BibleIntelligenceService(private val context: Context? = null) {
    private val openAIClient = OpenAIClient()
    /**
     * Without a Context there is no cache, so every cache call below is a no-op and each request
     * goes to the client.
     */
    private val cache = if (context != null) BibleIntelligenceCache(context) else null
    
    /**
     * Available features in the Bible Intelligence Hub
     */
    sealed class Feature(val name: String) {
        object BibleCommentary : Feature("BibleCommentary")
        object Geography : Feature("Geography")
        object Biography : Feature("Biography")
        object WordStudy : Feature("WordStudy")
        object CrossReferences : Feature("CrossReferences")
        object Application : Feature("Application")
        object HistoricalContext : Feature("HistoricalContext")
        object OriginalLanguageAnalysis : Feature("OriginalLanguageAnalysis")
        object ThematicCrossreferences : Feature("ThematicCrossreferences")
        object VerseAnalysis : Feature("VerseAnalysis")
        object StudyNotes : Feature("StudyNotes")
    }
    
    /**
     * Fetches content for a feature
     * @param feature The feature type to fetch
     * @param passage The passage reference (e.g., "John 3:16")
     * @param isUsingBudgetModel Whether to use the budget model
     * @param stream Whether to stream the response
     * @param previousContent Earlier content to extend, or null for a fresh response
     * @param forceRefresh Whether to force a refresh from the API (bypassing cache)
     * @return Flow of the response content
     */
    suspend fun fetchFeatureContent(
        feature: Feature,
        passage: String,
        isUsingBudgetModel: Boolean = true,
        stream: Boolean = true,
        previousContent: String? = null,
        forceRefresh: Boolean = false
    ): Flow<String> = flow {
        run {
            // Check cache first (unless forcing refresh or extending content)
            if (!forceRefresh && previousContent == null) {
                // A cache hit emits just the cached text and ends the flow, with no loading
                // message. Extending content or forcing a refresh always skips this lookup.
                cache?.get(feature, passage)?.let { cachedContent ->
                    emit(cachedContent)
                    return@flow
                }
            }
            
            // Show loading state
            emit("Loading content for $passage...")
            
            val contentFlow = when (feature) {
                is Feature.BibleCommentary -> 
                    openAIClient.fetchBibleCommentary(passage, stream, isUsingBudgetModel, previousContent)
                
                is Feature.Geography -> 
                    openAIClient.fetchGeography(passage, stream, isUsingBudgetModel, previousContent)
                
                is Feature.Biography -> 
                    openAIClient.fetchBiography(passage, stream, isUsingBudgetModel, previousContent)
                
                is Feature.WordStudy -> 
                    openAIClient.fetchWordStudy(passage, stream, isUsingBudgetModel, previousContent)
                
                is Feature.CrossReferences -> 
                    openAIClient.fetchCrossReferences(passage, stream, isUsingBudgetModel, previousContent)
                
                is Feature.Application -> 
                    openAIClient.fetchApplication(passage, stream, isUsingBudgetModel, previousContent)
                
                is Feature.HistoricalContext -> 
                    openAIClient.fetchHistoricalContext(passage, stream, isUsingBudgetModel, previousContent)
                
                is Feature.OriginalLanguageAnalysis -> 
                    openAIClient.fetchOriginalLanguageAnalysis(passage, stream, isUsingBudgetModel, previousContent)
                
                is Feature.ThematicCrossreferences -> 
                    openAIClient.fetchThematicCrossreferences(passage, stream, isUsingBudgetModel, previousContent)
                
                is Feature.VerseAnalysis -> 
                    openAIClient.fetchBibleCommentary(passage, stream, isUsingBudgetModel, previousContent)
                
                is Feature.StudyNotes -> 
                    openAIClient.fetchApplication(passage, stream, isUsingBudgetModel, previousContent)
            }
            
            // Collect the entire content
            var finalContent = ""
            // finalContent keeps only the most recent emission, so the value checked and cached
            // below is the last string the client emitted, not a join of all emissions.
            contentFlow.collect { content ->
                finalContent = content
                emit(content)
            }
            
            // Cache successful responses (but not extended content or error messages)
            if (finalContent.isNotEmpty() && 
                !finalContent.startsWith("Error:") && 
                !finalContent.startsWith("Rate limit") && 
                !finalContent.startsWith("### No Internet") && 
                !finalContent.startsWith("Loading") &&
                previousContent == null && 
                isValidContent(finalContent)) {
                // Only fresh responses reach this point, since extended content (previousContent
                // not null) is excluded above.
                cache?.put(feature, passage, finalContent)
            }
            
        }
    }.catch { e ->
        if (e !is Exception) throw e
        // Failures are emitted as an "Error:" string instead of thrown, so collectors must
        // inspect the text. This string is never cached because caching only happens after
        // collection succeeds.
        emit("Error: ${e.message ?: "Unknown error occurred"}")
    }
    
    /**
     * Cancel the current request
     */
    fun cancelCurrentRequest() {
        openAIClient.cancelCurrentTask()
    }
    
    /**
     * Clear all cached responses
     */
    fun clearCache() {
        cache?.clearAll()
    }
    
    /**
     * Clear cache for a specific feature
     */
    fun clearCacheForFeature(feature: Feature) {
        cache?.clearFeature(feature)
    }
    
    /**
     * Clear cache for a specific passage and feature
     */
    fun clearCacheForPassage(feature: Feature, passage: String) {
        cache?.remove(feature, passage)
    }
    
    /**
     * Clear all cached responses
     */
    fun clearAllCache() {
        // Same effect as clearCache.
        cache?.clearAll()
    }
    
    /**
     * Get cache statistics
     */
    fun getCacheInfo(): BibleIntelligenceCache.CacheInfo? {
        return cache?.getCacheInfo()
    }
    
    /**
     * Checks if the content is valid and not repetitive
     */
    private fun isValidContent(content: String): Boolean {
        // Simple check to avoid caching repetitive or error responses
        val words = content.split(" ")
        // Content under ten space-separated words is always treated as valid, even if repetitive.
        if (words.size < 10) return true // Small content is probably fine
        
        // Check for excessive repetition
        val duplicateCount = words.filterIndexed { i, word -> 
            i > 0 && word == words[i-1] && word.length > 2 
        }.size
        
        // Counts only immediate repeats of words longer than two characters. With 100 words, up to
        // 9 such repeats pass and 10 fail. Integer division makes this strict for short text: with
        // 10 to 19 words the limit is 1, so any single repeat fails.
        return duplicateCount < words.size / 10 // Allow some repetition but not too much
    }
}
