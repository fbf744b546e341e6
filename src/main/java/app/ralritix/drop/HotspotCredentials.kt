/*
 * Holds a hotspot's network name, passphrase, security type and addresses.
 */
package app.ralritix.drop

data class HotspotCredentials(
    val ssid: String,
    val passphrase: String,
    val security: String,
    val addresses: List<String>,
)
