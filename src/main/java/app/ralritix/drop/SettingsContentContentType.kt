/*
 * Maps a lazy-list index to the content type of the visibility at that position.
 */
package app.ralritix.drop

internal class SettingsContentContentType(
    private val contentType: (NearbyVisibility) -> Any?,
    private val items: List<NearbyVisibility>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
