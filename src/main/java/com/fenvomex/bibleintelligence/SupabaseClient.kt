/*
 * Sends a feedback record as a JSON POST and turns the reply into a FeedbackResponse. A status
 * outside 2xx, or a JSON null body, becomes a FeedbackResponse that holds only an error text. A
 * network failure from execute is thrown to the caller instead.
 */
package com.fenvomex.bibleintelligence

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts user feedback as JSON to the feedback service, whose host the system property
 * fenvomex.host replaces when set. The reply is read as a FeedbackResponse.
 */
object SupabaseClient {
    private const val HOST = "https://feedback.example"
    private const val PATH = "/feedback"

    private val client = OkHttpClient()
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * The blocking OkHttp call runs on Dispatchers.IO, so a coroutine on the main thread can call
     * this function.
     */
    suspend fun submitFeedback(data: FeedbackData): FeedbackResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url((System.getProperty("fenvomex.host") ?: HOST) + PATH)
            .post(moshi.adapter(FeedbackData::class.java).toJson(data).toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response, and its body with it, whichever branch is taken.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                FeedbackResponse(error = "Unexpected response: ${response.code}")
            } else {
                moshi.adapter(FeedbackResponse::class.java).fromJson(body) ?: FeedbackResponse(error = "Empty response")
            }
        }
    }
}
