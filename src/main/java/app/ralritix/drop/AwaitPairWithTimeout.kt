/*
 * Waits up to 120 seconds for the pair decision, otherwise throws TimeoutCancellationException.
 */
package app.ralritix.drop

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

internal suspend fun awaitPairWithTimeout(decision: CompletableDeferred<Boolean>): Boolean =
    withTimeout(120_000) { decision.await() }
