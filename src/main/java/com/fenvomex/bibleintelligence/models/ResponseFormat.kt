package com.fenvomex.bibleintelligence.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response format specification
 */
@JsonClass(generateAdapter = true)
data class ResponseFormat(
    @Json(name = "type")
    val type: String,

    @Json(name = "json_schema")
    val jsonSchema: Map<String, Any>? = null
)
