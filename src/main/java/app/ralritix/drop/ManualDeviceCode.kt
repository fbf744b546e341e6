package app.ralritix.drop

import java.security.SecureRandom

/** The 4-byte code advertised in the scan response, which the user can type on the Mac. */
object ManualDeviceCode {
    private val random = SecureRandom()

    fun create(): ByteArray = ByteArray(4).also(random::nextBytes)

    /** Eight hex digits in two groups, for example "1A2B-3C4D". */
    fun display(code: ByteArray): String =
        code.joinToString("") { "%02X".format(it.toInt() and 0xff) }.chunked(4).joinToString("-")
}
