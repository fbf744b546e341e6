package app.ralritix.drop

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/** Venter på brukerens parvalg, med tidsavbrudd. */
internal suspend fun awaitNearbyPairWithTimeout(decision: CompletableDeferred<NearbyDecision>): NearbyDecision =
    withTimeout(120_000) { decision.await() }
