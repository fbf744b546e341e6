/*
 * Orders peers by name ignoring case, lowercasing with the root locale.
 */
package app.ralritix.drop

import java.util.Locale

internal class PeerNameComparator : Comparator<Peer> {
    override fun compare(a: Peer, b: Peer): Int = compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
