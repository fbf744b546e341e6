/*
 * Compile-time constants for version, build number, revision label and audit file name.
 */
package app.ralritix.drop

object UIBuildIdentity {
    const val version = "0.8.1"
    const val build = 13L
    const val revision = "ralritix-android-manual-2026-11-r4"
    const val auditFile = "ralritix-ui-audit.json"
}
