/*
 * Typed payload; control() accepts only type 1 up to 64 KiB, parsed through StrictJson.
 */
package app.ralritix.drop

import org.json.JSONObject

data class WirePacket(
    val type: Int,
    val bytes: ByteArray,
) {
    fun control(): JSONObject {
        require(type == 1 && bytes.size <= 64 * 1024) { "Forventet kontrollmelding." }
        return StrictJson.objectFrom(bytes)
    }
}
