/*
 * Immutable record of one finished transfer; id and finishedAt default to a random UUID and
 * creation time.
 */
package app.ralritix.drop

import android.net.Uri
import java.util.UUID

data class TransferHistory(
    val id: String = UUID.randomUUID().toString(),
    val peerName: String,
    val receiving: Boolean,
    val fileCount: Int,
    val bytes: Long,
    val finishedAt: Long = System.currentTimeMillis(),
    val savedUri: Uri? = null,
    val name: String = "",
    val folderArchive: Boolean = false,
)
