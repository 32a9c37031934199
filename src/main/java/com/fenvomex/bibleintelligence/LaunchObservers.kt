/*
 * Starts five coroutines in the receiver scope. Four run the fragment's own collectors for
 * content, loading, current feature and subscription state, and the fifth collects request-limit
 * messages from the view model. They run independently, and cancelling the scope stops all of
 * them.
 */
package com.fenvomex.bibleintelligence

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

fun CoroutineScope.launchObservers(fragment: BibleIntelligenceFragment) {
    this.launchObserver1(fragment)
    this.launchObserver2(fragment)
    this.launchObserver3(fragment)
    this.launchObserver4(fragment)
    this.launch {
        // collectLatest cancels an unfinished showRateLimit call when a newer message arrives.
        fragment.viewModel.requestLimitMessage.collectLatest(requestLimitMessageCollector(fragment))
    }
}

internal fun CoroutineScope.launchObserver1(fragment: BibleIntelligenceFragment) = launch { fragment.collectContent() }

internal fun CoroutineScope.launchObserver2(fragment: BibleIntelligenceFragment) = launch { fragment.collectLoading() }

internal fun CoroutineScope.launchObserver3(fragment: BibleIntelligenceFragment) = launch { fragment.collectCurrentFeature() }

internal fun CoroutineScope.launchObserver4(fragment: BibleIntelligenceFragment) = launch { fragment.collectSubscribed() }

/**
 * Wraps showRateLimit as the suspend lambda that collectLatest expects.
 */
internal fun requestLimitMessageCollector(fragment: BibleIntelligenceFragment): suspend (String) -> Unit = { fragment.showRateLimit(it) }
