/*
 * Carries a peer name and code string; nearby defaults to false when omitted.
 */
package app.ralritix.drop

data class PairPrompt(val peerName: String, val code: String, val nearby: Boolean = false)
