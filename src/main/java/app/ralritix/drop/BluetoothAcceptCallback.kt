/*
 * Returns a function bound to this repository's acceptBluetooth, taking each connection.
 */
package app.ralritix.drop

internal fun bluetoothAcceptCallback(repository: DropRepository): (NearbyBleConnection) -> Unit = repository::acceptBluetooth
