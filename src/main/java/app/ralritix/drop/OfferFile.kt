/*
 * Holds a file's name and size as an immutable data class value.
 */
package app.ralritix.drop

data class OfferFile(val name: String, val size: Long)
