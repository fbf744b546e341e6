/*
 * Maps a lazy-list index to the key of the visibility at that position.
 */
package app.ralritix.drop

internal class SettingsContentKey(
    private val key: (NearbyVisibility) -> Any,
    private val items: List<NearbyVisibility>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
