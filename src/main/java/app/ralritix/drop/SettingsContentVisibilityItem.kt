/*
 * Renders one visibility option of a lazy list as a full-width row holding a radio button and a
 * label. The row and the radio button each send this option to onVisibility through their own
 * remembered callback object. Both are disabled while state.transfer is non-null. The button shows
 * as selected when state.visibility equals this option.
 */
package app.ralritix.drop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal class SettingsContentVisibilityItem(
    private val items: List<NearbyVisibility>,
    private val state: DropState,
    private val onVisibility: (NearbyVisibility) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val visibility = items[index]
        val modifier = Modifier.fillMaxWidth()
        Row(
            modifier = modifier.clickable(
                enabled = state.transfer == null,
                onClick = remember(onVisibility, visibility) {
                    SettingsContentVisibilityClick(onVisibility, visibility)
                },
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = state.visibility == visibility,
                onClick = remember(onVisibility, visibility) {
                    SettingsContentRadioClick(onVisibility, visibility)
                },
                enabled = state.transfer == null,
            )
            // Any value other than OFF and CONTACTS falls through to "everyone". The chosen string
            // is then passed to s.
            val label = when (visibility) {
                NearbyVisibility.OFF -> "off"
                NearbyVisibility.CONTACTS -> "contacts_only"
                else -> "everyone"
            }
            Text(
                text = s(label),
                fontSize = 13.sp,
            )
        }
    }
}
