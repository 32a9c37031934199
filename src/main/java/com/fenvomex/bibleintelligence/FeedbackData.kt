/*
 * Holds the fields of one user feedback entry, all required strings.
 */
package com.fenvomex.bibleintelligence

data class FeedbackData(
    val feedbackType: String,
    val feedbackText: String,
    val passage: String,
    val content: String,
    val feature: String,
    val username: String
)
