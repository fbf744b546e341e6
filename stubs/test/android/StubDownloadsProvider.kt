// Stand-in for Android's media provider, of which the app uses the Downloads table and which
// Robolectric leaves empty. Rows live in an SQLite table with the MediaStore column names, so the
// app's own selections (IS_PENDING, RELATIVE_PATH, OWNER_PACKAGE_NAME) apply as written; the bytes
// of each row live in a file of their own. Like the real provider it records the inserting package
// as the owner.
package app.ralritix.drop

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric

class StubDownloadsProvider : ContentProvider() {
    private lateinit var rows: SQLiteDatabase
    private lateinit var storage: File

    override fun onCreate(): Boolean {
        rows = SQLiteDatabase.create(null)
        rows.execSQL(
            "CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
                "relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, owner_package_name TEXT)",
        )
        storage = Files.createTempDirectory("downloads").toFile()
        return true
    }

    private fun id(uri: Uri) = ContentUris.parseId(uri)

    fun bytes(uri: Uri): ByteArray = File(storage, id(uri).toString()).readBytes()

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues()).apply { put(MediaStore.Downloads.OWNER_PACKAGE_NAME, context!!.packageName) }
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.insertOrThrow("downloads", null, row))
    }

    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> =
        if (uri.pathSegments.size == 3) {
            listOfNotNull("_id=?", selection?.let { "($it)" }).joinToString(" AND ") to (arrayOf(id(uri).toString()) + args.orEmpty())
        } else {
            selection to args?.map { it }?.toTypedArray()
        }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        return rows.query("downloads", projection?.map { it }?.toTypedArray(), clause, args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return rows.update("downloads", values, clause, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        rows.query("downloads", arrayOf("_id"), clause, args, null, null, null).use { cursor ->
            while (cursor.moveToNext()) File(storage, cursor.getLong(0).toString()).delete()
        }
        return rows.delete("downloads", clause, args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        query(uri, arrayOf("_id"), null, null, null).use { require(it.count == 1) { "Ingen nedlasting: $uri" } }
        return ParcelFileDescriptor.open(File(storage, id(uri).toString()), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf(MediaStore.Downloads.MIME_TYPE), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    companion object {
        fun install(): StubDownloadsProvider = Robolectric.setupContentProvider(StubDownloadsProvider::class.java, MediaStore.AUTHORITY)
    }
}
