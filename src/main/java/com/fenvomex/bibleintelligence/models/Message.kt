package com.fenvomex.bibleintelligence.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One chat message
 */
@JsonClass(generateAdapter = true)
data class Message(
    @Json(name = "role")
    val role: String,

    @Json(name = "content")
    val content: String
)
