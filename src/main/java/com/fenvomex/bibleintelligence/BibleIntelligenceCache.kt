package com.fenvomex.bibleintelligence

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit

/**
 * Cache layer for Bible Intelligence responses.
 *
 * Caches responses in memory.
 * Responses are keyed by feature type + passage reference.
 */
class BibleIntelligenceCache(context: Context) {

    companion object {
        private const val PREFS_NAME = "bible_intelligence_cache"
        private const val CACHE_KEY = "response_cache"
        private const val CACHE_EXPIRY_HOURS = 24L
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    // In-memory cache for quick access
    private val memoryCache = mutableMapOf<String, CachedResponse>()

    /**
     * Cached response with timestamp for expiry
     */
    data class CachedResponse(
        val content: String,
        val timestamp: Long = System.currentTimeMillis()
    )

    /**
     * Generate cache key from feature and passage
     */
    private fun getCacheKey(feature: BibleIntelligenceService.Feature, passage: String): String {
        return "${feature.name}_${passage}"
    }

    /**
     * Get a cached response if available and not expired
     */
    fun get(feature: BibleIntelligenceService.Feature, passage: String): String? {
        val key = getCacheKey(feature, passage)

        memoryCache[key]?.let { cached ->
            if (!isExpired(cached)) {
                return cached.content
            }
            // Expired entries are evicted lazily here on read; nothing else purges them.
            memoryCache.remove(key)
        }

        return null
    }

    /**
     * Store a response in the cache
     */
    fun put(feature: BibleIntelligenceService.Feature, passage: String, content: String) {
        val key = getCacheKey(feature, passage)
        // The timestamp is taken now, so storing the same key again replaces the entry and
        // restarts its 24-hour window.
        val cached = CachedResponse(content)

        memoryCache[key] = cached
    }

    /**
     * Remove a specific cached response
     */
    fun remove(feature: BibleIntelligenceService.Feature, passage: String) {
        val key = getCacheKey(feature, passage)
        memoryCache.remove(key)
    }

    /**
     * Clear all cached responses for a feature
     */
    fun clearFeature(feature: BibleIntelligenceService.Feature) {
        // Matches on the feature-name prefix of keys built by getCacheKey.
        val keysToRemove = memoryCache.keys.filter { it.startsWith(feature.name) }
        keysToRemove.forEach { memoryCache.remove(it) }
    }

    /**
     * Clear all in-memory cached data
     */
    fun clearAll() {
        memoryCache.clear()
    }

    /**
     * Check if a cached response is expired
     */
    private fun isExpired(cached: CachedResponse): Boolean {
        // Entries live for 24 hours from when they were stored. An entry stamped at 0 ms expires
        // once the clock passes 86,400,000 ms. At exactly that instant it still counts as valid.
        val expiryTime = cached.timestamp + TimeUnit.HOURS.toMillis(CACHE_EXPIRY_HOURS)
        return System.currentTimeMillis() > expiryTime
    }

    /**
     * Load cache from persistent storage
     */
    private fun loadPersistentCache(): Map<String, CachedResponse> {
        // A missing or unparsable stored cache yields an empty map instead of throwing.
        val json = prefs.getString(CACHE_KEY, null) ?: return mutableMapOf()

        return try {
            val type = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                CachedResponse::class.java
            )
            val adapter = moshi.adapter<Map<String, CachedResponse>>(type)
            adapter.fromJson(json) ?: mutableMapOf()
        } catch (e: Exception) {
            mutableMapOf()
        }
    }

    /**
     * Save cache to persistent storage
     */
    private fun savePersistentCache(cache: Map<String, CachedResponse>) {
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            CachedResponse::class.java
        )
        val adapter = moshi.adapter<Map<String, CachedResponse>>(type)
        val json = adapter.toJson(cache)
        // apply() commits to memory at once and writes to disk in the background, so a crash right
        // after may lose this write.
        prefs.edit().putString(CACHE_KEY, json).apply()
    }

    /**
     * Get cache statistics
     */
    fun getCacheInfo(): CacheInfo {
        val persistentCache = loadPersistentCache()
        // This counts characters of the stored JSON and is 0 when nothing is stored.
        val cacheJson = prefs.getString(CACHE_KEY, "")
        return CacheInfo(
            memoryCacheSize = memoryCache.size,
            persistentCacheSize = persistentCache.size,
            totalSizeBytes = cacheJson?.length ?: 0
        )
    }

    data class CacheInfo(
        val memoryCacheSize: Int,
        val persistentCacheSize: Int,
        val totalSizeBytes: Int
    )
}
