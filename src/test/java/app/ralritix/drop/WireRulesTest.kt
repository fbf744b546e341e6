/*
 * Plain JUnit tests, without Robolectric, of the offer rules in WireRules.files and the strict
 * decoding in StrictJson.objectFrom.
 */
package app.ralritix.drop

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WireRulesTest {
    /**
     * Sizes are typed Any, so that wrong JSON types can be put into an offer.
     */
    private fun offer(vararg files: Pair<String, Any>) =
        JSONObject().put("t", "offer").put("files", JSONArray(files.map { JSONObject().put("name", it.first).put("size", it.second) }))

    /** The offer check that both sending and receiving rest on. */
    @Test
    fun offersAreCheckedBeforeAnyByteMoves() {
        assertEquals(listOf(OfferFile("rapport.pdf", 12L)), WireRules.files(offer("rapport.pdf" to 12)))
        // Each of these must throw IllegalArgumentException: an empty list, 129 files, a name
        // containing "..", a negative size, a fractional size, a size given as a string, and a
        // message type other than offer.
        listOf(
            offer(),
            offer(*Array(129) { "f$it.txt" to 1 }),
            offer("../etc/passwd" to 1),
            offer("a.txt" to -1),
            offer("a.txt" to 1.5),
            offer("a.txt" to "12"),
            offer("a.txt" to 1).put("t", "accept"),
        ).forEach { bad -> assertThrows(bad.toString(), IllegalArgumentException::class.java) { WireRules.files(bad) } }
    }

    /** Received text is strict UTF-8: a broken sequence is refused, not replaced. */
    @Test
    fun malformedUtf8IsRefused() {
        // 0xC3 opens a two-byte UTF-8 sequence, but '}' is not a continuation byte, so the input
        // is malformed.
        assertThrows(IllegalArgumentException::class.java) { StrictJson.objectFrom(byteArrayOf('{'.code.toByte(), 0xC3.toByte(), '}'.code.toByte())) }
    }
}
