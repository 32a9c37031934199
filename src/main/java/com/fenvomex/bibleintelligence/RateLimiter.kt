/*
 * Tracks request counts against a quota stored in Preferences. Subscribers get DAILY_LIMIT per
 * calendar day under a key that embeds the local date, while non-subscribers share one undated
 * counter capped at TRIAL_LIMIT for good. Each call runs on Dispatchers.IO; callers check
 * canMakeRequest and then call incrementRequestCount to count one request.
 */
package com.fenvomex.bibleintelligence

import com.welvanex.android.extensions.Preferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RateLimiter {

    companion object {
        const val DAILY_LIMIT = 250
        const val TRIAL_LIMIT = 15
    }

    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    suspend fun canMakeRequest(isSubscribed: Boolean): Boolean {
        return withContext(Dispatchers.IO) {
            // The date uses the device's default time zone, so the subscribed count restarts at
            // local midnight; keys for earlier days are left in place.
            val today = dateFormatter.format(Date())
            val usedRequests = Preferences.getInt(
                if (isSubscribed) {
                    "subscribedRequests_$today"
                } else {
                    "unsubscribedRequests"
                }, 0
            )
            // Strict less-than: a subscriber with 250 used is refused, and one with 249 used is
            // allowed one more.
            usedRequests < if (isSubscribed) DAILY_LIMIT else TRIAL_LIMIT
        }
    }

    suspend fun incrementRequestCount(isSubscribed: Boolean) {
        withContext(Dispatchers.IO) {
            val today = dateFormatter.format(Date())
            if (isSubscribed) {
                val key = "subscribedRequests_$today"
                val usedRequests = Preferences.getInt(key, 0)
                Preferences.putInt(key, usedRequests + 1)
            } else {
                val key = "unsubscribedRequests"
                val usedRequests = Preferences.getInt(key, 0)
                Preferences.putInt(key, usedRequests + 1)
            }
        }
    }

    suspend fun getUsedRequests(isSubscribed: Boolean): Int {
        return withContext(Dispatchers.IO) {
            val today = dateFormatter.format(Date())
            Preferences.getInt(
                if (isSubscribed) {
                    "subscribedRequests_$today"
                } else {
                    "unsubscribedRequests"
                }, 0
            )
        }
    }
}
