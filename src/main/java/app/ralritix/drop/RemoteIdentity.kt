/*
 * Holds a remote side's name and platform strings as a data class value.
 */
package app.ralritix.drop

data class RemoteIdentity(val name: String, val platform: String)
