/*
 * Runs a nearby pairing handshake over a DropWire and wraps the result as a link for exchanging
 * small JSON control messages. establish first secures the wire. Both sides then swap HMAC proofs
 * for their stored contact secrets and a selection tag to find a shared known contact. Next they
 * swap profiles, and when no contact matches, the local user is asked to approve while a
 * background task waits for the peer's answer. A final ready proof binds the transcript and the
 * agreed flags before keys are derived from the wire's nearby secret, and any failure destroys the
 * wire and calls abort.
 */
package app.ralritix.drop

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only establish can build an instance, so every link comes from a completed handshake; trusted is
 * true only when both sides confirmed the same stored contact.
 */
class NearbyLink private constructor(
    val peerName: String,
    val peerPlatform: String,
    val trusted: Boolean,
    val linkKey: ByteArray,
    val newContact: NearbyContact?,
    val matchedContactID: String?,
    val supportsBluetoothFiles: Boolean,
    private val wire: DropWire,
    private val abort: () -> Unit,
) {
    /**
     * Synchronized so concurrent senders do not interleave writes on the shared wire.
     */
    @Synchronized fun send(message: JSONObject) {
        // Caps the serialized UTF-8 message at 7 * 1024 = 7168 bytes; a larger one throws before
        // anything is written.
        require(message.toString().toByteArray().size <= 7 * 1024)
        wire.sendControl(message)
    }
    fun receive(timeoutMillis: Long = 60_000): JSONObject = wire.receive(timeoutMillis).control()
    /**
     * Zeroes linkKey in place, so any holder of that same array sees zeros afterwards.
     */
    fun close() { abort(); wire.destroy(); linkKey.fill(0) }

    companion object {
        /**
         * Advertised in this side's profile; supportsBluetoothFiles is true only if the peer lists
         * the same string.
         */
        const val BLUETOOTH_FILE_CAPABILITY = "bt-file-tunnel/1"

        /**
         * approve gets the peer name and wire.code and runs only when no shared contact is
         * confirmed.
         */
        fun establish(
            input: InputStream, output: OutputStream, abort: () -> Unit, client: Boolean, name: String,
            platform: String = "Android", visibility: NearbyVisibility, contacts: List<NearbyContact>,
            onDisconnect: () -> Unit = {}, approve: (String, String) -> NearbyDecision
        ): NearbyLink {
            val wire = DropWire(input, output, 8192, abort = abort)
            try {
                // All local inputs are checked before any bytes are exchanged: at most 128
                // contacts with 32-byte secrets and unique ids, and a known platform.
                require(visibility != NearbyVisibility.OFF) { "Nærdeling er slått av." }
                require(contacts.size <= 128 && contacts.all { it.secret.size == 32 }) { "Ugyldige godkjente enheter." }
                require(contacts.map { it.id }.toSet().size == contacts.size) { "Ugyldige godkjente enheter." }
                require(platform in setOf("macOS", "Android", "iOS")) { "Ugyldige godkjente enheter." }
                wire.establish(client, "Ralritix Nearby", platform, 45_000)
                // Each side signs with its own role byte so proofs cannot be reflected back.
                val transcript = wire.transcriptHash; val localRole = if (client) 1 else 2; val peerRole = 3 - localRole
                // One proof per stored contact lets the peer test each one against its own
                // contacts without any contact id being sent.
                val proof = JSONObject().put("t", "nearby_auth").put("proofs", JSONArray(contacts.map { b64(contactProof(transcript, it, localRole)) }))
                wire.sendControl(proof); val peerProof = wire.receive(45_000).control()
                require(WireRules.string(peerProof, "t") == "nearby_auth")
                val peerProofs = peerProof.getJSONArray("proofs"); require(peerProofs.length() <= 128)
                // Each entry must be a canonical base64 string that decodes to exactly 32 bytes.
                val expectedProofs = (0 until peerProofs.length()).map { i -> val v = peerProofs.get(i); require(v is String); decode(v).also { require(it.size == 32) } }
                // Trying contacts in id order makes the lowest matching id win when several match;
                // isEqual compares in constant time.
                val matched = contacts.sortedBy { it.id }.firstOrNull { contact -> expectedProofs.any { MessageDigest.isEqual(it, contactProof(transcript, contact, peerRole)) } }
                val selection = matched?.let { b64(DropWire.hmac(it.secret, "MindraDrop/nearby/v1/select".toByteArray() + transcript)) }
                val knownStatus = JSONObject().put("t", "nearby_status").put("known", matched != null)
                selection?.let { knownStatus.put("selection", it) }
                wire.sendControl(knownStatus)
                val peerStatus = wire.receive(45_000).control(); val peerKnown = peerStatus.has("selection"); val peerSelection = if (peerKnown) WireRules.string(peerStatus, "selection") else null
                require(WireRules.string(peerStatus, "t") == "nearby_status") { "Ugyldig kontaktstatus fra den andre enheten." }
                // If both sides matched but on different contacts, their selection tags differ and
                // knownContact is false.
                val knownContact = matched != null && peerStatus.readBoolean("known") && peerSelection == selection
                // In CONTACTS mode an unconfirmed contact ends the handshake; EVERYONE falls
                // through to manual pairing.
                if (visibility == NearbyVisibility.CONTACTS && !knownContact) throw IllegalArgumentException("Kontaktgodkjenningen stemmer ikke på begge enheter. Velg Alle i 10 minutter på begge, bekreft koden og lagre som Ralritix-kontakt på nytt.")
                require(validName(name))
                wire.sendControl(JSONObject().put("t", "nearby_profile").put("name", name).put("platform", platform).put("features", JSONArray().put(BLUETOOTH_FILE_CAPABILITY)))
                val peer = wire.receive(45_000).control(); val peerName = WireRules.string(peer, "name"); val peerPlatform = WireRules.string(peer, "platform")
                require(WireRules.string(peer, "t") == "nearby_profile" && validName(peerName) && peerPlatform in setOf("macOS", "Android", "iOS")) { "Ugyldig enhetsprofil." }
                // A missing features array counts as empty; entries are capped at 16, each 1–64
                // printable ASCII characters.
                val peerFeatures = if (peer.has("features")) peer.getJSONArray("features") else JSONArray(); require(peerFeatures.length() <= 16)
                val features = (0 until peerFeatures.length()).map { i -> val value = peerFeatures.get(i); require(value is String && value.length in 1..64 && value.all { it in '!'..'~' }); value }
                var remember = false
                if (!knownContact) {
                    // Waits for the peer's pairing answer while the local user decides.
                    val remote = FutureTask<Boolean> { try { val response = wire.receive(150_000).control(); require(WireRules.string(response, "t") == "nearby_pair" && response.readBoolean("accepted")) { "Den andre enheten avslo paringen." }; response.readBoolean("remember") } catch (error: Exception) { abort()
                        onDisconnect()
                        throw error } }
                    // Daemon thread, so a pending wait does not keep the JVM alive.
                    Thread(remote, "ralritix-nearby-pair").apply { isDaemon = true; start() }
                    // The finally block calls abort if anything leaves this block while the
                    // pairing task is still pending.
                    try {
                        val decision = approve(peerName, wire.code); wire.sendControl(JSONObject().put("t", "nearby_pair").put("accepted", decision.accepted).put("remember", decision.accepted && decision.remember))
                        // Saving requires both sides to want it; for example, local yes and peer
                        // no gives remember = false.
                        check(decision.accepted) { "Paringen ble avbrutt." }; val peerRemember = remote.get(150, TimeUnit.SECONDS); remember = decision.remember && peerRemember
                    } finally { if (!remote.isDone) abort() }
                }
                // For example, [1, 0] means a known contact that is not remembered; if the two
                // sides disagree on these bytes, their ready proofs cannot match.
                val verification = byteArrayOf(if (knownContact) 1 else 0, if (remember) 1 else 0)
                wire.sendControl(JSONObject().put("t", "nearby_ready").put("proof", b64(readyProof(wire, transcript, verification, localRole))))
                // The peer's proof is checked with the peer role, so our own proof echoed back
                // fails.
                val ready = wire.receive(45_000).control(); require(WireRules.string(ready, "t") == "nearby_ready" && MessageDigest.isEqual(decode(WireRules.string(ready, "proof")), readyProof(wire, transcript, verification, peerRole))) { "Enheten bekreftet ikke den sikre nærforbindelsen." }
                val key = DropWire.hmac(wire.nearbySecret, "RalritixDrop/nearby/v1/link-key".toByteArray() + transcript)
                // A new contact secret is derived only when both users chose to remember.
                val contact = if (remember) NearbyContact(peerName, peerPlatform, DropWire.hmac(wire.nearbySecret, "RalritixDrop/nearby/v1/contact-key".toByteArray() + transcript)) else null
                // The matched id is the stored contact's id when known, otherwise the new
                // contact's id, otherwise null.
                return NearbyLink(peerName, peerPlatform, knownContact, key, contact, ((if (knownContact) matched?.id else null) ?: contact?.id), BLUETOOTH_FILE_CAPABILITY in features, wire, abort)
            } catch (error: Throwable) { wire.destroy(); abort(); throw error }
        }
        private fun contactProof(transcript: ByteArray, contact: NearbyContact, role: Int) = DropWire.hmac(contact.secret, "RalritixDrop/nearby/v1/contact-proof".toByteArray() + byteArrayOf(role.toByte()) + transcript)
        private fun readyProof(wire: DropWire, transcript: ByteArray, verification: ByteArray, role: Int) = DropWire.hmac(wire.nearbySecret, "MindraDrop/nearby/v1/ready".toByteArray() + byteArrayOf(role.toByte()) + transcript + verification)
        /**
         * The value must be a JSON boolean; the string "true" is rejected.
         */
        private fun JSONObject.readBoolean(key: String): Boolean = get(key).let { require(it is Boolean) { "Ugyldig godkjenning." }; it }
        /**
         * Accepts 1–128 UTF-8 bytes with no control characters below space and no DEL.
         */
        private fun validName(value: String) = value.toByteArray().size in 1..128 && value.all { it >= ' ' && it != '\u007F' }
        private fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
        /**
         * Re-encoding must reproduce the input exactly, so other encodings of the same bytes are
         * rejected.
         */
        private fun decode(value: String): ByteArray = Base64.getDecoder().decode(value).also { require(b64(it) == value) { "Ikke-kanonisk base64." } }
    }
}
