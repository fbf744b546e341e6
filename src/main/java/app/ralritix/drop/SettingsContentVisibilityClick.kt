/*
 * Click callback bound to one visibility mode, which it passes to onVisibility.
 */
package app.ralritix.drop

internal class SettingsContentVisibilityClick(
    private val onVisibility: (NearbyVisibility) -> Unit,
    private val mode: NearbyVisibility,
) : () -> Unit {

    override fun invoke() {
        onVisibility(mode)
    }
}
