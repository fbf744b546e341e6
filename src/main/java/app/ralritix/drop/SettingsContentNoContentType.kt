/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.ralritix.drop

internal object SettingsContentNoContentType : (Any) -> Nothing? {

    override fun invoke(value: Any): Nothing? {
        return null
    }
}
