/*
 * Holds a contact's id, display name and platform as plain strings.
 */
package app.ralritix.drop

data class ContactInfo(val id: String, val name: String, val platform: String)
