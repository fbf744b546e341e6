/*
 * Stores remembered nearby contacts as one JSON array string in private shared preferences. Every
 * change reads the whole list, edits it in memory and writes it all back, and the methods
 * synchronize on the store instance so these steps do not interleave within one instance.
 */
package app.ralritix.drop

import android.content.Context
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Remembered nearby contacts, kept in the app's private preferences. */
class NearbyContactStore(context: Context) {
    private val prefs = context.getSharedPreferences("nearby_contacts", Context.MODE_PRIVATE)

    @Synchronized
    fun all(): List<NearbyContact> {
        // A missing key reads as an empty array; an entry missing any of the four fields makes
        // getString throw JSONException.
        val stored = JSONArray(prefs.getString("contacts_v1", "[]") ?: "[]")
        return (0 until stored.length()).map { index ->
            val entry = stored.getJSONObject(index)
            NearbyContact(
                entry.getString("name"),
                entry.getString("platform"),
                Base64.getDecoder().decode(entry.getString("secret")),
                entry.getString("id"),
            )
        }
    }

    /** A contact with the same id is replaced. */
    @Synchronized
    fun save(contact: NearbyContact) = write(all().filterNot { it.id == contact.id } + contact)

    @Synchronized
    fun remove(id: String) = write(all().filterNot { it.id == id })

    @Synchronized
    fun clear() = write(emptyList())

    private fun write(contacts: List<NearbyContact>) {
        val array = JSONArray()
        contacts.forEach {
            array.put(
                JSONObject().put("id", it.id).put("name", it.name).put("platform", it.platform)
                    .put("secret", Base64.getEncoder().encodeToString(it.secret)),
            )
        }
        // commit writes synchronously, and a false result makes check throw IllegalStateException.
        check(prefs.edit().putString("contacts_v1", array.toString()).commit()) { "Kunne ikke lagre kontaktene." }
    }
}
