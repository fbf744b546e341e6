/*
 * Renders one peer of a lazy list as a clickable rounded Surface, taking the peer at the index the
 * list passes in. The peer counts as selected when its id equals selectedPeer, which thickens the
 * border from 1dp to 2dp and switches it to the primary color. Clicks go through a remembered
 * SendContentPeerClick built from onSelect and the peer.
 */
package app.ralritix.drop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class SendContentPeerItem(
    private val items: List<Peer>,
    private val onSelect: (Peer) -> Unit,
    private val selectedPeer: String?,
    private val state: DropState,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val peer = items[index]
        val selected = selectedPeer == peer.id
        // Keyed on onSelect and peer, so the same click object survives recompositions until
        // either changes.
        val function = remember(onSelect, peer) { SendContentPeerClick(onSelect, peer) }
        val width = if (selected) 2.dp else 1.dp
        val color = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outlineVariant
        }
        Surface(
            onClick = function,
            shape = RoundedCornerShape(20.dp),
            border = BorderStroke(width, color),
            content = SendContentPeerContent(selectedPeer, peer, state),
        )
    }
}
