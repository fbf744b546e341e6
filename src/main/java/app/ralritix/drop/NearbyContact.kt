package app.ralritix.drop

import java.util.UUID

/**
 * A Mac both users chose to remember; the 32-byte secret proves the contact on later links.
 */
class NearbyContact(
    val name: String,
    val platform: String,
    val secret: ByteArray,
    val id: String = UUID.randomUUID().toString(),
)
