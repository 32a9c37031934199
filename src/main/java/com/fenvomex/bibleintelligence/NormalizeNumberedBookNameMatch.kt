package com.fenvomex.bibleintelligence

import kotlin.text.MatchResult

/**
 * Joins the book number (group 1) and the rest of the name (group 2) with a single space.
 */
private object NormalizeNumberedBookNameMatch : (MatchResult) -> CharSequence {
    /**
     * The regex must define two groups; the original separator between them is dropped.
     */
    override fun invoke(m: MatchResult): CharSequence =
        "${m.groupValues[1]} ${m.groupValues[2]}"
}
