/*
 * Nearby sharing modes: OFF makes establish refuse, CONTACTS requires a confirmed contact.
 */
package app.ralritix.drop

enum class NearbyVisibility { OFF, CONTACTS, EVERYONE }
