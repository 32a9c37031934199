package com.fenvomex.bibleintelligence

/**
 * The text received so far for one request.
 */
class ResponseData {
    var accumulatedContent: String = ""
}
