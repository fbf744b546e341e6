/*
 * Holds one immutable snapshot of the app's sharing state, with defaults for a fresh start;
 * callers change it through copy, as sendPreparedBlock does when it clears transfer after a failed
 * connection.
 */
package app.ralritix.drop

data class DropState(
    val enabled: Boolean = false,
    val visibility: NearbyVisibility = NearbyVisibility.OFF,
    val visibleSeconds: Int = 0,
    val manualCode: String? = null,
    val legacyLan: Boolean = false,
    val transport: DropTransport = DropTransport.WIFI,
    val contacts: List<ContactInfo> = emptyList(),
    val nearbyStatus: String = "Velg telefonen fra Ralritix Drop på Mac første gang.",
    val preparing: Boolean = false,
    val connecting: Boolean = false,
    val deviceName: String = "Android",
    val localAddresses: List<String> = emptyList(),
    val port: Int = 0,
    val status: String = "Klar når du er",
    val peers: List<Peer> = emptyList(),
    val files: List<SelectedFile> = emptyList(),
    val transfer: TransferProgress? = null,
    val pairPrompt: PairPrompt? = null,
    val offerPrompt: OfferPrompt? = null,
    val history: List<TransferHistory> = emptyList(),
    val error: String? = null
)
