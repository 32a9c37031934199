package com.fenvomex.bibleintelligence.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request model for a chat completion
 */
@JsonClass(generateAdapter = true)
data class OpenAIRequest(
    @Json(name = "model")
    val model: String,

    @Json(name = "messages")
    val messages: List<Message>,

    @Json(name = "stream")
    val stream: Boolean,

    @Json(name = "max_tokens")
    val maxTokens: Int,

    @Json(name = "temperature")
    val temperature: Double,

    @Json(name = "top_p")
    val topP: Double,

    @Json(name = "n")
    val n: Int,

    @Json(name = "presence_penalty")
    val presencePenalty: Double,

    @Json(name = "frequency_penalty")
    val frequencyPenalty: Double,

    @Json(name = "response_format")
    val responseFormat: ResponseFormat? = null
)
