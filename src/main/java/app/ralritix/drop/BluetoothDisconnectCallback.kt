/*
 * Returns a no-argument function bound to this repository's bluetoothDisconnected.
 */
package app.ralritix.drop

internal fun bluetoothDisconnectCallback(repository: DropRepository): () -> Unit = repository::bluetoothDisconnected
