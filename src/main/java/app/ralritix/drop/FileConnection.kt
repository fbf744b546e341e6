/*
 * Abstracts a closeable two-way byte connection, over Bluetooth or not, whose streams may throw
 * IOException on access; finish receives the outcome.
 */
package app.ralritix.drop

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface FileConnection : Closeable {
    @get:Throws(IOException::class)
    val input: InputStream
    @get:Throws(IOException::class)
    val output: OutputStream
    val isClosed: Boolean
    val bluetooth: Boolean
    fun setReadTimeout(millis: Int)
    fun finish(success: Boolean)
}
