/*
 * Sends chat-style or feature-based requests to one HTTP endpoint and hands each reply back as a
 * cold Flow of strings. A public fetch method builds a JSON body with Moshi and posts it through
 * the shared OkHttpClient on Dispatchers.IO. It then passes the request to either the streaming
 * handler or the non-streaming handler. Both handlers register their Call in currentCall under
 * requestLock, so a newer request or cancelCurrentTask can cancel the one in flight. Cancelling
 * also sets isCancelled, which stops the streaming loop and hides the connection error text. Rate
 * limits and failures are emitted as text rather than thrown, so collectors receive them as
 * ordinary content.
 */
package com.fenvomex.bibleintelligence

import com.fenvomex.bibleintelligence.models.Message
import com.fenvomex.bibleintelligence.models.OpenAIRequest
import com.fenvomex.bibleintelligence.models.OpenAIResponse
import com.fenvomex.bibleintelligence.models.PromptGenerationRequest
import com.fenvomex.bibleintelligence.models.ResponseFormat
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource

class OpenAIClient {
    companion object {
        private const val MAX_REGENERATION_ATTEMPTS = 3

        /**
         * This is a getter, so the fenvomex.host system property is read again on every access,
         * and a host changed at runtime applies to the next request.
         */
        private val ENDPOINT get() = System.getProperty("fenvomex.host", "https://ai-tunnel.example") + "/AiTunnel.axd"
        private const val API_KEY = "YOUR_API_KEY"
    }

    /**
     * Holds at most one call per client and is only read or replaced inside requestLock, so
     * starting any request cancels the previous one.
     */
    private var currentCall: Call? = null
    /**
     * Set by cancelCurrentTask and cleared when each fetch flow starts collecting; the streaming
     * loop and the error handlers read it without taking the lock.
     */
    private var isCancelled = false

    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(object : Interceptor {
            // Passes every request through unchanged.
            override fun intercept(chain: Interceptor.Chain): Response {
                return chain.proceed(chain.request())
            }
        })
        .build()

    /**
     * KotlinJsonAdapterFactory lets Moshi map the Kotlin model classes by reflection, honouring
     * their nullability and default values.
     */
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val requestLock = Any()

    /**
     * Cancelling the Call makes a blocked execute() or body read throw; because isCancelled is
     * already true, the handlers swallow that exception without emitting the connection error. The
     * flag stays true until the next fetch clears it.
     */
    fun cancelCurrentTask() {
        synchronized(requestLock) {
            isCancelled = true
            currentCall?.cancel()
            currentCall = null
        }
    }

    private fun resetState() {
        isCancelled = false
    }

    private fun buildPromptGenerationRequestBody(
        feature: String,
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): RequestBody {
        // The platform is always "android"; the nullable fields are passed through as given.
        val requestData = PromptGenerationRequest(
            feature = feature,
            prompt = prompt,
            platform = "android",
            username = username,
            stream = stream,
            useBudgetModel = useBudgetModel,
            previousContent = previousContent,
            currentBibleTranslation = currentBibleTranslation
        )
        
        val adapter = moshi.adapter(PromptGenerationRequest::class.java)
        val json = adapter.toJson(requestData)
        
        return json.toRequestBody("application/json".toMediaType())
    }

    /**
     * A message map with no "role" or "content" key gets an empty string for it, so mapOf("role"
     * to "user") becomes Message("user", ""). useBudgetModel selects between the two model names.
     */
    private fun buildRequestBody(messages: List<Map<String, String>>, responseSchema: String? = null, stream: Boolean = false, useBudgetModel: Boolean = true): RequestBody {
        val requestData = OpenAIRequest(
            model = if (useBudgetModel) "gpt-4o-mini" else "gpt-4o",
            messages = messages.map { Message(it["role"] ?: "", it["content"] ?: "") },
            stream = stream,
            maxTokens = 16384,
            temperature = 0.7,
            topP = 0.9,
            n = 1,
            presencePenalty = 0.1,
            frequencyPenalty = 0.3,
            responseFormat = if (responseSchema != null) {
                // A schema that Moshi cannot parse does not fail the request; it falls back to
                // plain text. If the schema parses to null, as the literal JSON null does, an
                // empty schema map is sent.
                try {
                    // Parse the schema and wrap it in the correct format
                    val schemaMap = moshi.adapter<Map<String, Any>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)).fromJson(responseSchema)
                    ResponseFormat(
                        type = "json_schema",
                        jsonSchema = schemaMap ?: emptyMap()
                    )
                } catch (e: Exception) {
                    // If parsing fails, fall back to plain text
                    ResponseFormat(type = "text", jsonSchema = null)
                }
            } else {
                // Plain text when no schema is provided
                ResponseFormat(type = "text", jsonSchema = null)
            }
        )
        val adapter = moshi.adapter(OpenAIRequest::class.java)
        val json = adapter.toJson(requestData)
        return json.toRequestBody("application/json".toMediaType())
    }

    /**
     * Nothing is sent until the flow is collected, and every collection sends a new request. The
     * lock clears currentCall first so the handler starts from a clean slot.
     */
    suspend fun fetchResponse(
        messages: List<Map<String, String>>,
        responseSchema: String? = null,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null
    ): Flow<String> = flow {
        // Cancel any existing request
        synchronized(requestLock) {
            currentCall?.cancel()
            currentCall = null
        }

        // Reset cancellation state for new request
        isCancelled = false

        val request = Request.Builder()
            .url(ENDPOINT)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-API-Key", API_KEY)
            .post(buildRequestBody(messages, responseSchema, stream, useBudgetModel))
            .build()

        // A fresh holder per collection keeps accumulated text from one request out of the next.
        val responseData = ResponseData()

        if (stream) {
            handleStreamingResponse(request, this, responseData)
        } else {
            handleNonStreamingResponse(request, this, responseData)
        }

    }.flowOn(Dispatchers.IO)

    /**
     * execute() blocks the IO thread until headers arrive. A success status streams the body, 429
     * emits one rate-limit message, and any other status throws. That exception is caught below
     * and becomes the connection error message.
     */
    private suspend fun handleStreamingResponse(request: Request, flowCollector: FlowCollector<String>, responseData: ResponseData) {
        var call: Call? = null
        try {
            synchronized(requestLock) {
                currentCall?.cancel()
                call = client.newCall(request)
                currentCall = call
            }

            // Execute the call synchronously
            call?.execute()?.use { response ->
                if (response.isSuccessful) {
                    response.body?.source()?.let {
                        processStreamingData(it, flowCollector, responseData)
                    }
                } else if (response.code == 429) {
                    val errorMessage = "Rate limit exceeded. Please try again later."
                    flowCollector.emit(errorMessage)
                } else {
                    throw IOException("Unexpected response: ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Coroutine cancellation, for example a collector that stops early, must propagate
            // rather than be turned into an error message.
            if (e is kotlinx.coroutines.CancellationException) throw e
            // The error is emitted only when neither the user cancelled nor this call was
            // cancelled, for instance by a newer request replacing it. In those cases the flow
            // just ends quietly.
            if (!isCancelled && call?.isCanceled() != true) {
                flowCollector.emit(internetConnectionErrorMessage())
            }
        }
    }

    /**
     * Reads server-sent-event lines and handles only those starting with "data: ", skipping blank
     * separators and other lines. It emits the full text so far rather than each delta: deltas
     * "In", " the", " beginning" emit "In", "In the", "In the beginning". It stops on end of
     * input, a null line, cancellation, or the [DONE] marker.
     */
    private suspend fun processStreamingData(source: BufferedSource, flowCollector: FlowCollector<String>, responseData: ResponseData) {
        while (!source.exhausted() && !isCancelled) {
            val line = source.readUtf8Line() ?: break
            if (line.startsWith("data: ")) {
                // 6 is the length of the "data: " prefix.
                val jsonData = line.substring(6)
                if (jsonData.trim() == "[DONE]") {
                    break
                }
                // A chunk that fails to parse is skipped so one bad event doesn't end the stream;
                // only the first choice's delta is used.
                try {
                    val response = moshi.adapter(OpenAIResponse::class.java).fromJson(jsonData)
                    response?.choices?.firstOrNull()?.delta?.content?.let {
                        responseData.accumulatedContent += it
                        // Checked again because cancellation can happen while the read above is
                        // blocked.
                        if (!isCancelled) {
                            flowCollector.emit(responseData.accumulatedContent)
                        }
                    }
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    // Silently ignore JSON parsing errors
                }
            }
        }
    }

    /**
     * Reads the whole body as one string, takes the first choice's message content, and emits it
     * at most once. A missing body becomes an empty string, which Moshi cannot parse; the
     * resulting exception ends up in the catch below as the connection error message.
     */
    private suspend fun handleNonStreamingResponse(request: Request, flowCollector: FlowCollector<String>, responseData: ResponseData) {
        var call: Call? = null
        try {
            synchronized(requestLock) {
                currentCall?.cancel()
                call = client.newCall(request)
                currentCall = call
            }

            // Execute the call synchronously
            call?.execute()?.use { response ->
                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: ""
                    val openAIResponse = moshi.adapter(OpenAIResponse::class.java).fromJson(responseBody)
                    openAIResponse?.choices?.firstOrNull()?.message?.content?.let {
                        responseData.accumulatedContent = it

                        // Empty content emits nothing, so the flow completes without any value.
                        if (responseData.accumulatedContent.length > 0) {
                            flowCollector.emit(responseData.accumulatedContent)
                        }
                    }
                } else if (response.code == 429) {
                    val errorMessage = "Rate limit exceeded. Please try again later."
                    flowCollector.emit(errorMessage)
                } else {
                    throw IOException("Unexpected response: ${response.code}")
                }
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            if (!isCancelled && call?.isCanceled() != true) {
                flowCollector.emit(internetConnectionErrorMessage())
            }
        }
    }

    private fun internetConnectionErrorMessage(): String {
        return "### No Internet connection.\n\nPlease check your network settings and try again.\n\n\n[Retry](retry://)\n\n\n\n\n\n"
    }

    // Sends a feature-based request that the server turns into a prompt
    suspend fun fetchResponseWithPromptGeneration(
        feature: String,
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): Flow<String> = flow {
        // Cancel any existing request
        synchronized(requestLock) {
            currentCall?.cancel()
            currentCall = null
        }

        // Reset cancellation state for new request
        isCancelled = false

        // Same endpoint with action=generate. The body carries a feature name and raw prompt
        // instead of chat messages. Cancellation and response handling are the same as in
        // fetchResponse.
        val request = Request.Builder()
            .url("$ENDPOINT?action=generate")
            .addHeader("Content-Type", "application/json")
            .addHeader("X-API-Key", API_KEY)
            .post(buildPromptGenerationRequestBody(feature, prompt, stream, useBudgetModel, previousContent, currentBibleTranslation, username))
            .build()

        val responseData = ResponseData()

        if (stream) {
            handleStreamingResponse(request, this, responseData)
        } else {
            handleNonStreamingResponse(request, this, responseData)
        }

    }.flowOn(Dispatchers.IO)

    // Convenience methods for specific API actions
    suspend fun fetchBibleCommentary(
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): Flow<String> = fetchResponseWithPromptGeneration("commentary", prompt, stream, useBudgetModel, previousContent, currentBibleTranslation, username)

    /**
     * Like the other wrappers, this one only fixes the feature name sent to the server; streaming,
     * cancellation and errors behave exactly as in fetchResponseWithPromptGeneration.
     */
    suspend fun fetchGeography(
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): Flow<String> = fetchResponseWithPromptGeneration("geography", prompt, stream, useBudgetModel, previousContent, currentBibleTranslation, username)

    suspend fun fetchBiography(
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): Flow<String> = fetchResponseWithPromptGeneration("biography", prompt, stream, useBudgetModel, previousContent, currentBibleTranslation, username)

    suspend fun fetchWordStudy(
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): Flow<String> = fetchResponseWithPromptGeneration("wordstudy", prompt, stream, false, previousContent, currentBibleTranslation, username)

    suspend fun fetchCrossReferences(
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): Flow<String> = fetchResponseWithPromptGeneration("crossreferences", prompt, stream, useBudgetModel, previousContent, currentBibleTranslation, username)

    suspend fun fetchApplication(
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): Flow<String> = fetchResponseWithPromptGeneration("application", prompt, stream, useBudgetModel, previousContent, currentBibleTranslation, username)

    suspend fun fetchHistoricalContext(
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): Flow<String> = fetchResponseWithPromptGeneration("historicalcontext", prompt, stream, useBudgetModel, previousContent, currentBibleTranslation, username)

    suspend fun fetchOriginalLanguageAnalysis(
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): Flow<String> = fetchResponseWithPromptGeneration("originallanguageanalysis", prompt, stream, false, previousContent, currentBibleTranslation, username)

    /**
     * The feature string "thematiccrossreferences" is distinct from the "crossreferences" sent by
     * fetchCrossReferences, so the server treats the two as separate features.
     */
    suspend fun fetchThematicCrossreferences(
        prompt: String,
        stream: Boolean = false,
        useBudgetModel: Boolean = true,
        previousContent: String? = null,
        currentBibleTranslation: String? = null,
        username: String? = null
    ): Flow<String> = fetchResponseWithPromptGeneration("thematiccrossreferences", prompt, stream, useBudgetModel, previousContent, currentBibleTranslation, username)
}
