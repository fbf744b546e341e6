/*
 * Describes a peer by id, name, host and port; platform, nearby and contact id have defaults.
 */
package app.ralritix.drop

data class Peer(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val platform: String = "Enhet",
    val nearby: Boolean = false,
    val authenticatedContactID: String? = null
)
