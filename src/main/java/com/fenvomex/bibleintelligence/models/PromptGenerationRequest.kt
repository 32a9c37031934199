package com.fenvomex.bibleintelligence.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request model for prompt generation
 */
@JsonClass(generateAdapter = true)
data class PromptGenerationRequest(
    /** The feature name. Required. */
    @Json(name = "feature")
    val feature: String,

    /** The prompt text. Required. */
    @Json(name = "prompt")
    val prompt: String,

    /** Platform identifier. Defaults to "android". */
    @Json(name = "platform")
    val platform: String = "android",

    /** Optional username. */
    @Json(name = "username")
    val username: String? = null,

    /** Whether to stream the response. Defaults to false. */
    @Json(name = "stream")
    val stream: Boolean = false,

    /** Whether to use the budget model. Defaults to true. */
    @Json(name = "useBudgetModel")
    val useBudgetModel: Boolean = true,

    /** Optional previous content. */
    @Json(name = "previousContent")
    val previousContent: String? = null,

    /** Optional current Bible translation. */
    @Json(name = "currentBibleTranslation")
    val currentBibleTranslation: String? = null
)
