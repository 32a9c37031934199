/*
 * Feedback reply holding an optional message or error, both defaulting to null.
 */
package com.fenvomex.bibleintelligence

data class FeedbackResponse(
    val message: String? = null,
    val error: String? = null
)
