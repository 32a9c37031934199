package com.fenvomex.bibleintelligence.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response model for a chat completion: a whole reply carries message, a streamed chunk carries
 * delta.
 */
@JsonClass(generateAdapter = true)
data class OpenAIResponse(
    @Json(name = "choices")
    val choices: List<Choice>? = null
)

@JsonClass(generateAdapter = true)
data class Choice(
    @Json(name = "delta")
    val delta: Delta? = null,

    @Json(name = "message")
    val message: Message? = null
)

@JsonClass(generateAdapter = true)
data class Delta(
    @Json(name = "content")
    val content: String? = null
)
