/*
 * Packs a folder chosen through the Storage Access Framework into a zip file in the app cache and
 * returns it as a staged SelectedFile. prepare first checks that the tree root is a directory,
 * then walks it depth-first with a nested visit function that writes one entry per folder and
 * streams each file through one shared buffer. Counters and sets shared across the recursion limit
 * nesting depth, entry count and total bytes, and reject revisited documents and duplicate paths.
 * On any failure, including cancellation, the partial zip is deleted and the error is rethrown.
 */
package app.ralritix.drop

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object FolderArchive {
    suspend fun prepare(context: Context, tree: Uri): SelectedFile {
        val resolver = context.contentResolver
        val rootId = DocumentsContract.getTreeDocumentId(tree)
        val rootUri = DocumentsContract.buildDocumentUriUsingTree(tree, rootId)
        // The column order here is what the getString(0), getString(1) and getString(2) calls
        // below rely on for id, name and MIME type.
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        val rootName = checkNotNull(resolver.query(rootUri, projection, null, null, null)) {
            "Folder is not accessible"
        }.use {
            // A missing root row or a non-directory root fails here; the checked name becomes both
            // the top zip folder and the archive name.
            require(it.moveToFirst() && it.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR)
            it.getString(1).safeName()
        }

        val staging = File(context.cacheDir, "drop-staging").apply { mkdirs() }
        val archive = File.createTempFile("folder-", ".zip", staging)
        // visited stops a document id from being walked twice; names stops two children both named
        // a.txt from producing the same path root/a.txt.
        val visited = HashSet<String>()
        val names = HashSet<String>()
        var entries = 0
        var bytes = 0L
        // One 256 KiB buffer is reused for every file, since only one stream is read at a time.
        val buffer = ByteArray(262_144)
        try {
            ZipOutputStream(archive.outputStream().buffered()).use { zip ->
                suspend fun visit(documentId: String, path: String, depth: Int) {
                    coroutineContext.ensureActive()
                    // The root is depth 0, so at most 65 folder levels are accepted.
                    require(depth <= 64 && visited.add(documentId)) { "Folder nesting is too deep or cyclic" }
                    entries += 1
                    // Folder paths end in a slash and share the set with file paths, so a file x
                    // and a folder x/ do not collide.
                    require(entries <= 100_000 && names.add("$path/"))
                    zip.putNextEntry(ZipEntry("$path/"))
                    zip.closeEntry()
                    checkNotNull(
                        resolver.query(
                            DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId),
                            projection,
                            null,
                            null,
                            null,
                        ),
                    ) { "Folder cannot be read" }.use { cursor ->
                        while (cursor.moveToNext()) {
                            coroutineContext.ensureActive()
                            val childId = cursor.getString(0)
                            val childPath = "$path/${cursor.getString(1).safeName()}"
                            if (cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                                visit(childId, childPath, depth + 1)
                            } else {
                                entries += 1
                                require(entries <= 100_000 && names.add(childPath))
                                zip.putNextEntry(ZipEntry(childPath))
                                checkNotNull(
                                    resolver.openInputStream(
                                        DocumentsContract.buildDocumentUriUsingTree(tree, childId),
                                    ),
                                ) { "File cannot be read" }.use { input ->
                                    while (true) {
                                        coroutineContext.ensureActive()
                                        val read = input.read(buffer)
                                        // The byte limit is checked as bytes <= cap - read rather
                                        // than bytes + read <= cap, so the sum is never formed and
                                        // cannot overflow.
                                        if (read < 0) break
                                        // Total archived bytes are capped at 8 TiB.
                                        require(bytes <= 8_796_093_022_208L - read)
                                        zip.write(buffer, 0, read)
                                        bytes += read
                                    }
                                }
                                zip.closeEntry()
                            }
                        }
                    }
                }
                visit(rootId, rootName, 0)
            }
            // The length is read after use has closed the stream, so it includes the zip central
            // directory.
            return SelectedFile(
                uri = Uri.fromFile(archive),
                name = "$rootName.zip",
                size = archive.length(),
                staged = true,
                folderArchive = true,
            )
        } catch (cause: Throwable) {
            // Throwable also covers the CancellationException from ensureActive, so a cancelled
            // run also removes its partial archive.
            archive.delete()
            throw cause
        }
    }

    /**
     * Returns the name unchanged and only validates it: blank names, dot segments, path
     * separators, colons, control characters and names over 250 UTF-8 bytes are rejected.
     */
    private fun String.safeName() = also {
        require(
            it.isNotBlank() &&
                it != "." &&
                it != ".." &&
                it.none { character ->
                    character == '/' || character == '\\' || character == ':' || character.code < 0x20
                } &&
                it.toByteArray(Charsets.UTF_8).size <= 250,
        )
    }
}
