/*
 * Pairs a peer name with its read-only list of offered files.
 */
package app.ralritix.drop

data class OfferPrompt(val peerName: String, val files: List<OfferFile>)
