package app.ralritix.drop

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/** Utløper ubesvarte samtykke-forespørsler. */
internal suspend fun awaitOfferWithTimeout(decision: CompletableDeferred<Boolean>): Boolean =
    withTimeout(120_000) { decision.await() }
