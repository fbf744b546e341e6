package app.ralritix.drop

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import org.json.JSONObject

/** Shared protocol rules: the label, hashing, strict text and the checks on received JSON. */
object WireRules {
    /**
     * Protocol label mixed into commitments, the transcript salt and every sealed frame's AAD.
     */
    val LABEL: ByteArray = "MindraDrop/v1".toByteArray(Charsets.US_ASCII)

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * Malformed or truncated UTF-8 is refused instead of being replaced.
     */
    fun utf8(bytes: ByteArray): String = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (error: CharacterCodingException) {
        throw IllegalArgumentException("Ugyldig UTF-8.", error)
    }

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun string(json: JSONObject, key: String): String =
        json.opt(key).let { require(it is String) { "Ugyldig felt: $key." }; it }

    /**
     * Only integral JSON numbers pass; fractions and numeric strings are refused.
     */
    fun requireInteger(json: JSONObject, key: String): Long =
        json.opt(key).let { require(it is Int || it is Long) { "Ugyldig heltall: $key." }; (it as Number).toLong() }

    @JvmName("stringOf")
    fun JSONObject.string(key: String): String = string(this, key)

    @JvmName("requireIntegerOf")
    fun JSONObject.requireInteger(key: String): Long = requireInteger(this, key)

    /**
     * A file name as it is saved: 1 to 255 UTF-8 bytes, no path separator, colon or control
     * character, and neither "." nor "..".
     */
    fun validName(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." &&
            name.none { it == '/' || it == '\\' || it == ':' || it.code < 32 || it == '\u007F' } &&
            name.toByteArray(Charsets.UTF_8).size <= 255

    /**
     * Reads an offer: 1 to 128 files, each with a valid name and a whole size within the payload
     * bound. Anything else is an IllegalArgumentException.
     */
    fun files(offer: JSONObject): List<OfferFile> {
        require(string(offer, "t") == "offer") { "Forventet et filtilbud." }
        val entries = offer.optJSONArray("files") ?: throw IllegalArgumentException("Tilbudet mangler filer.")
        require(entries.length() in 1..128) { "Du kan sende opptil 128 filer om gangen." }
        return (0 until entries.length()).map { index ->
            val entry = entries.opt(index) as? JSONObject ?: throw IllegalArgumentException("Ugyldig filoppføring.")
            val name = string(entry, "name")
            val size = requireInteger(entry, "size")
            require(validName(name)) { "Ugyldig filnavn." }
            require(size in 0..(1L shl 43)) { "Ugyldig filstørrelse." }
            OfferFile(name, size)
        }
    }
}
