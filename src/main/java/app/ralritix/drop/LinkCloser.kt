package app.ralritix.drop

/**
 * Zero-argument callback that closes the given BLE connection.
 */
internal fun linkCloser(connection: NearbyBleConnection): () -> Unit = connection::close
