/*
 * Formats a byte count in decimal units: 1500 becomes 1.5 kB and 250000 becomes 250 kB, using the
 * default locale's decimal mark.
 */
package app.ralritix.drop

fun formatBytes(bytes: Long): String {
    if (bytes < 1000) return "$bytes B"
    val units = arrayOf("kB", "MB", "GB", "TB")
    var value = bytes.toDouble(); var index = -1
    while (value >= 1000 && index < units.lastIndex) { value /= 1000; index++ }
    return if (value >= 100) String.format("%.0f %s", value, units[index]) else String.format("%.1f %s", value, units[index])
}
