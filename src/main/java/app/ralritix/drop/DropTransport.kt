package app.ralritix.drop

/** Overføringskanal. */
enum class DropTransport { WIFI, BLUETOOTH }
