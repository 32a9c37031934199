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
        // collectLatest cancels handling of the previous limit message as soon as a newer one
        // arrives.
        fragment.viewModel.requestLimitMessage.collectLatest(requestLimitMessageCollector(fragment))
    }
}
