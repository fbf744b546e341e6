/*
 * Describes a chosen file by content Uri, name and size; staged and folderArchive default to
 * false.
 */
package app.ralritix.drop

import android.net.Uri

data class SelectedFile(
    val uri: Uri,
    val name: String,
    val size: Long,
    val staged: Boolean = false,
    val folderArchive: Boolean = false
)
