/*
 * Runs an encrypted, length-framed message channel over a pair of byte streams. establish swaps
 * commitments and then reveals of fresh P-256 public keys, and HKDF turns the ECDH secret plus a
 * hash of that transcript into two direction keys, a six-digit code and a 32-byte nearby secret.
 * handshake builds on establish: it adds a "paired" confirmation and, when an auth key is given,
 * an HMAC proof and a profile exchange. establish or handshake must finish before sendControl,
 * sendData or receive work. Each of those seals or opens one frame under a per-direction sequence
 * number, and a shared watchdog thread calls abort when a deadline passes.
 */
package app.ralritix.drop

import app.ralritix.drop.WireRules.LABEL
import app.ralritix.drop.WireRules.requireInteger
import app.ralritix.drop.WireRules.sha256
import app.ralritix.drop.WireRules.string
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sequence counters and keys are per-instance mutable state. abort is the only way a deadline can
 * act on a blocked read or write.
 */
class DropWire(
    input: InputStream,
    output: OutputStream,
    private val maximumFrame: Int = 300_000,
    // When false, frame reads and writes run without a watchdog deadline.
    private val frameDeadlines: Boolean = true,
    private val abort: () -> Unit = {}
) {
    // Buffer size is the smaller of 512 KiB (4096 without deadlines) and maximumFrame + 4, the 4
    // covering the length prefix; with the default 300_000 and deadlines on, it is 300_004.
    private val reader = DataInputStream(
        BufferedInputStream(input, minOf(if (frameDeadlines) 512 * 1024 else 4096, maximumFrame + 4))
    )
    private val writer = DataOutputStream(
        BufferedOutputStream(output, minOf(if (frameDeadlines) 512 * 1024 else 4096, maximumFrame + 4))
    )
    // Both keys stay null until establish runs and become null again after destroy, so send and
    // receive then fail in checkNotNull.
    private var sendKey: ByteArray? = null
    private var receiveKey: ByteArray? = null
    // Each sequence number goes into the nonce and the authenticated data, and receive accepts
    // only the exact next value.
    private var sendSequence = 0L
    private var receiveSequence = 0L
    // Holds the 32-byte transcript salt after establish; pairingProof rejects any other length, so
    // it needs establish first.
    var transcriptHash: ByteArray = ByteArray(0)
        private set
    var nearbySecret: ByteArray = ByteArray(0)
        private set
    var code: String = ""
        private set

    // Queues abort on the watchdog for timeoutMillis and cancels it in finally, whether block
    // returns or throws; this method never interrupts block itself.
    private fun <T> withDeadline(timeoutMillis: Long, block: () -> T): T {
        if (!frameDeadlines) return block()
        val future = watchdog.schedule(Runnable { abort() }, timeoutMillis, TimeUnit.MILLISECONDS)
        return try {
            block()
        } finally {
            future.cancel(false)
        }
    }

    // Writes a 4-byte big-endian length and then the bytes, flushing so the peer gets the frame at
    // once.
    private fun writeFrame(bytes: ByteArray, maximum: Int = 300_000) {
        require(bytes.size in 1..minOf(maximum, maximumFrame)) { "Ugyldig rammelengde." }
        withDeadline(60_000) {
            writer.writeInt(bytes.size)
            writer.write(bytes)
            writer.flush()
        }
    }

    // The length is checked before the array is allocated, so a bogus prefix cannot force a huge
    // allocation.
    private fun readFrame(maximum: Int = 300_000, timeoutMillis: Long = 60_000): ByteArray {
        return withDeadline(timeoutMillis) {
            val length = reader.readInt()
            require(length in 1..minOf(maximum, maximumFrame)) { "Ugyldig rammelengde." }
            ByteArray(length).also { reader.readFully(it) }
        }
    }

    // One deadline covers the whole handshake and runs alongside the per-frame deadlines; it is
    // cancelled in finally.
    fun establish(
        client: Boolean,
        deviceName: String,
        platform: String = "Android",
        handshakeTimeoutMillis: Long = 15_000
    ): RemoteIdentity = (if (frameDeadlines) {
        watchdog.schedule(Runnable { abort() }, handshakeTimeoutMillis, TimeUnit.MILLISECONDS)
    } else null).let { deadline ->
        try {
        // deviceName must be 1 to 128 bytes in UTF-8.
        require(deviceName.toByteArray().size in 1..128)
        val keyPair = keyPair()
        // The random 32-byte nonce makes the commitment unpredictable even when name, platform and
        // key are known.
        val reveal = JSONObject()
            .put("v", 1).put("t", "reveal").put("name", deviceName).put("platform", platform)
            .put("pub", b64(publicBytes(keyPair))).put("nonce", b64(ByteArray(32).also { SecureRandom().nextBytes(it) }))
            .toString().toByteArray()
        // The role byte goes into the commitment, so a commit echoed back from the other role does
        // not verify.
        val role = if (client) 1 else 2
        val ownCommit = commitment(role, reveal)
        val commit = JSONObject().put("v", 1).put("t", "commit").put("h", b64(ownCommit)).toString().toByteArray()
        val theirReveal: ByteArray
        val theirCommit: ByteArray
        // Each side commits to its reveal before either reveal is sent.
        if (client) {
            // The client speaks first and the server listens first, so neither side ever sees a
            // reveal before it has sent its own commit.
            writeFrame(commit, 4096)
            theirCommit = parseCommit(readFrame(4096, handshakeTimeoutMillis))
            writeFrame(reveal, 4096)
            theirReveal = readFrame(4096, handshakeTimeoutMillis)
        } else {
            theirCommit = parseCommit(readFrame(4096, handshakeTimeoutMillis))
            writeFrame(commit, 4096)
            theirReveal = readFrame(4096, handshakeTimeoutMillis)
            // The server checks the client's reveal before releasing its own, so the client cannot
            // pick its key after seeing the server's.
            require(MessageDigest.isEqual(theirCommit, commitment(1, theirReveal))) { "Sikkerhetskontrollen feilet." }
            writeFrame(reveal, 4096)
        }
        // Each side checks the peer's reveal against the peer's commitment under the peer's role:
        // 2 for a client, 1 for a server.
        require(MessageDigest.isEqual(theirCommit, commitment(if (client) 2 else 1, theirReveal))) { "Sikkerhetskontrollen feilet. Koble til p\u00e5 nytt." }
        val remote = StrictJson.objectFrom(theirReveal)
        require(remote.requireInteger("v") == 1L && remote.string("t") == "reveal")
        val remoteName = remote.string("name")
        val remotePlatform = remote.string("platform")
        // Rejects control characters below space and DEL in the name, and accepts only the three
        // listed platforms.
        require(remoteName.toByteArray().size in 1..128 && remoteName.all { it >= ' ' && it != '\u007F' } &&
            remotePlatform in setOf("macOS", "Android", "iOS")) { "Ugyldig enhetsinformasjon." }
        require(decode(remote.string("nonce")).size == 32)
        val remotePublic = decode(remote.string("pub"))
        // Ordering by role rather than by local/remote gives both ends byte-identical salts.
        val firstCommitment = if (client) ownCommit else theirCommit
        val secondCommitment = if (client) theirCommit else ownCommit
        val firstReveal = if (client) reveal else theirReveal
        val secondReveal = if (client) theirReveal else reveal
        val salt = transcriptSalt(firstCommitment, secondCommitment, firstReveal, secondReveal)
        val shared = sharedSecret(keyPair.private, remotePublic)
        // Splits 128 bytes: 0–32 client-to-server key, 32–64 server-to-client key, 64–96 code key,
        // 96–128 nearby secret.
        val material = hkdf(shared, salt, "MindraDrop/v1/keys".toByteArray(Charsets.US_ASCII), 128)
        val firstKey = material.copyOfRange(0, 32)
        val secondKey = material.copyOfRange(32, 64)
        sendKey = if (client) firstKey else secondKey
        receiveKey = if (client) secondKey else firstKey
        code = safetyCode(material.copyOfRange(64, 96))
        transcriptHash = salt
        nearbySecret = material.copyOfRange(96, 128)
        // Zeroes the combined buffer; the copied slices stay live in the fields.
        material.fill(0)
        RemoteIdentity(remoteName, remotePlatform)
        } finally {
            deadline?.cancel(false)
        }
    }

    // With authKey set, establish sends a fixed name, and the real deviceName goes only in the
    // encrypted bound_profile. A background reader waits for the peer's "paired" while approve
    // runs, so a peer abort surfaces without waiting on the local decision.
    fun handshake(
        client: Boolean,
        deviceName: String,
        onDisconnect: () -> Unit = {},
        authKey: ByteArray? = null,
        approve: (RemoteIdentity, String) -> Boolean
    ): RemoteIdentity {
        val channel = establish(
            client,
            if (authKey == null) deviceName else "Ralritix Nearby",
            handshakeTimeoutMillis = if (frameDeadlines) 15_000 else 120_000
        )
        // Proofs depend on role, so a peer cannot echo our own proof back as theirs.
        val ownProof = authKey?.let { pairingProof(it, transcriptHash, client) }
        val peerProof = authKey?.let { pairingProof(it, transcriptHash, !client) }
        val peerPairing = FutureTask {
            try {
                val paired = receive(timeoutMillis = 150_000).control()
                check(paired.string("t") == "paired") { "Den andre enheten avbr\u00f8t." }
                if (peerProof != null) {
                    require(MessageDigest.isEqual(decode(paired.string("proof")), peerProof)) {
                        "Filforbindelsen tilh\u00f8rer ikke den godkjente enheten."
                    }
                }
            } catch (error: Exception) {
                // Any failure calls abort and onDisconnect, and the rethrown error comes out of
                // get as an ExecutionException.
                abort(); onDisconnect(); throw error
            }
            true
        }
        Thread(peerPairing, "ralritix-pair-read").apply { isDaemon = true }.start()
        try {
            // approve gets the six-digit code to compare by hand; it is skipped when authKey
            // carries the trust.
            if (authKey == null) check(approve(channel, code)) { "Tilkoblingen ble avbrutt." }
            sendControl(JSONObject().put("t", "paired").apply {
                ownProof?.let { put("proof", b64(it)) }
            })
            // Waits up to 150 s; a timeout or the reader's failure propagates as an exception.
            check(peerPairing.get(150, TimeUnit.SECONDS))
            if (authKey == null) return channel
            val profile = JSONObject().put("t", "bound_profile")
                .put("name", deviceName).put("platform", "Android")
            val remotePacket: JSONObject
            // Client sends first and server reads first, keeping the order the same on both ends.
            if (client) {
                sendControl(profile)
                remotePacket = receive().control()
            } else {
                remotePacket = receive().control()
                sendControl(profile)
            }
            val remoteName = remotePacket.string("name")
            val remotePlatform = remotePacket.string("platform")
            require(remotePacket.string("t") == "bound_profile" &&
                remoteName.toByteArray().size in 1..128 &&
                remoteName.all { it >= ' ' && it != '\u007F' } &&
                remotePlatform in setOf("macOS", "Android", "iOS")) {
                "Ugyldig godkjent enhetsprofil."
            }
            return RemoteIdentity(remoteName, remotePlatform)
        } finally {
            // On any exit before the reader finished, for example approve refusing, abort tears
            // the connection down.
            if (!peerPairing.isDone) abort()
        }
    }

    // Type byte 1 marks control JSON, at most 64 KiB of UTF-8.
    fun sendControl(json: JSONObject) {
        val bytes = json.toString().toByteArray()
        require(bytes.size <= 64 * 1024)
        send(byteArrayOf(1) + bytes)
    }

    // Type byte 2, then index, offset and data: at most 1 + 4 + 8 + 262144 = 262157 plaintext
    // bytes, or 262181 once sealed, under the 300_000 frame limit.
    fun sendData(index: Int, offset: Long, buffer: ByteArray, length: Int) {
        require(index in 0..127 && offset >= 0 && length in 1..(256 * 1024))
        send(ByteBuffer.allocate(1 + 4 + 8 + length)
            .put(2).putInt(index).putLong(offset).put(buffer, 0, length).array())
    }

    // The counter advances only after writeFrame returns, so a failed write leaves it unchanged.
    private fun send(plaintext: ByteArray) {
        val key = checkNotNull(sendKey)
        require(sendSequence in 0 until Long.MAX_VALUE)
        writeFrame(seal(key, sendSequence, plaintext))
        sendSequence += 1
    }

    // If open throws on a bad sequence or tag, receiveSequence does not advance; the returned
    // packet holds the type byte and the bytes after it.
    fun receive(timeoutMillis: Long = 60_000): WirePacket {
        val key = checkNotNull(receiveKey)
        val encrypted = readFrame(timeoutMillis = timeoutMillis)
        val plaintext = open(key, receiveSequence, encrypted)
        check(receiveSequence < Long.MAX_VALUE)
        receiveSequence += 1
        require(plaintext.isNotEmpty() && plaintext[0].toInt() in 1..2) { "Ukjent meldingstype." }
        return WirePacket(plaintext[0].toInt(), plaintext.copyOfRange(1, plaintext.size))
    }

    // Zeroes and drops both keys and zeroes nearbySecret; transcriptHash and code keep their
    // values.
    fun destroy() {
        sendKey?.fill(0); receiveKey?.fill(0); nearbySecret.fill(0); sendKey = null; receiveKey = null
    }

    companion object {
        /**
         * A single daemon thread serves every instance, and removeOnCancelPolicy drops cancelled
         * deadlines from its queue instead of leaving them until they expire.
         */
        private val watchdog = ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
            Thread(runnable, "ralritix-deadlines").apply { isDaemon = true }
        }).apply { removeOnCancelPolicy = true }

        /**
         * Only builds the offer JSON; the caller sends it, for example through sendControl.
         */
        fun offer(files: List<OfferFile>): JSONObject {
            val array = JSONArray()
            files.forEach { array.put(JSONObject().put("name", it.name).put("size", it.size)) }
            return JSONObject().put("t", "offer").put("files", array)
        }

        private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
        /**
         * A round trip through the encoder rejects alternate spellings: "AB==" decodes to one zero
         * byte that re-encodes as "AA==", so it fails.
         */
        private fun decode(value: String): ByteArray {
            val bytes = Base64.getDecoder().decode(value)
            require(b64(bytes) == value) { "Ikke-kanonisk base64." }
            return bytes
        }
        private fun parseCommit(bytes: ByteArray): ByteArray {
            val o = StrictJson.objectFrom(bytes)
            require(o.requireInteger("v") == 1L && o.string("t") == "commit")
            return decode(o.string("h")).also { require(it.size == 32) }
        }

        /**
         * SHA-256 over LABEL, then one role byte, then the raw reveal bytes.
         */
        fun commitment(role: Int, reveal: ByteArray) = sha256(LABEL + byteArrayOf(role.toByte()) + reveal)
        /**
         * Commitments are always 32 bytes; 4-byte big-endian length prefixes on the reveals keep
         * the boundary between them from shifting.
         */
        fun transcriptSalt(clientCommit: ByteArray, serverCommit: ByteArray, clientReveal: ByteArray, serverReveal: ByteArray) =
            sha256(LABEL + clientCommit + serverCommit + ByteBuffer.allocate(4).putInt(clientReveal.size).array() +
                clientReveal + ByteBuffer.allocate(4).putInt(serverReveal.size).array() + serverReveal)

        private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()

        /**
         * Builds the 65-byte uncompressed point: 0x04, then X, then Y, each as 32 bytes.
         */
        private fun publicBytes(pair: KeyPair): ByteArray {
            val key = pair.public as ECPublicKey
            val point = key.w
            return byteArrayOf(4) + publicCoordinate(point.affineX) + publicCoordinate(point.affineY)
        }

        /**
         * BigInteger.toByteArray is signed, so a coordinate with its top bit set comes out as 33
         * bytes with a leading zero, which is cut off; a coordinate under 2^248 comes out as 31
         * bytes and gets one zero byte in front.
         */
        private fun publicCoordinate(integer: BigInteger): ByteArray {
            val unsigned = integer.toByteArray()
            if (unsigned.size > 32) return unsigned.copyOfRange(unsigned.size - 32, unsigned.size)
            return ByteArray(32 - unsigned.size) + unsigned
        }

        /**
         * Accepts only a 65-byte uncompressed point, rebuilds it as a P-256 public key, and
         * returns the 32-byte ECDH secret.
         */
        fun sharedSecret(privateKey: PrivateKey, remote: ByteArray): ByteArray {
            require(remote.size == 65 && remote[0].toInt() == 4) { "Ugyldig n\u00f8kkel." }
            val parameters = AlgorithmParameters.getInstance("EC").apply {
                init(ECGenParameterSpec("secp256r1"))
            }.getParameterSpec(ECParameterSpec::class.java)
            val point = ECPoint(BigInteger(1, remote.copyOfRange(1, 33)), BigInteger(1, remote.copyOfRange(33, 65)))
            val publicKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, parameters))
            val agreement = KeyAgreement.getInstance("ECDH").apply { init(privateKey); doPhase(publicKey, true) }
            return agreement.generateSecret().also { require(it.size == 32) }
        }

        /**
         * HKDF-SHA256: extract with prk = HMAC(salt, secret), then chain T(i) = HMAC(prk, T(i-1) +
         * info + i). For size 128 that takes four blocks, counters 1 to 4, and the single counter
         * byte caps size at 255 × 32.
         */
        fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray, size: Int): ByteArray {
            require(size in 1..255 * 32)
            val prk = hmac(salt, secret)
            var previous = ByteArray(0)
            val output = ByteArray(size)
            var offset = 0
            var counter = 1
            while (offset < size) {
                previous = hmac(prk, previous + info + byteArrayOf(counter.toByte()))
                val copy = minOf(previous.size, size - offset)
                previous.copyInto(output, offset, 0, copy)
                offset += copy
                counter++
            }
            prk.fill(0)
            return output
        }

        fun hmac(key: ByteArray, value: ByteArray) = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }.doFinal(value)

        /**
         * Reads the first 4 HMAC bytes as an unsigned 32-bit number and keeps the value mod
         * 1,000,000, zero-padded, so 42 becomes "000042".
         */
        fun safetyCode(key: ByteArray): String {
            val value = ByteBuffer.wrap(hmac(key, "MindraDrop/v1/sas".toByteArray(Charsets.US_ASCII))).int.toLong() and 0xffff_ffffL
            return (value % 1_000_000).toString().padStart(6, '0')
        }

        /**
         * The 12-byte nonce is four zero bytes plus the big-endian sequence, unique per key while
         * sequences never repeat. The output is the 8-byte sequence, then the ciphertext, then the
         * 16-byte tag.
         */
        fun seal(key: ByteArray, sequence: Long, plaintext: ByteArray): ByteArray {
            val sequenceBytes = ByteBuffer.allocate(8).putLong(sequence).array()
            val nonce = ByteArray(4) + sequenceBytes
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(LABEL + sequenceBytes)
            return sequenceBytes + cipher.doFinal(plaintext)
        }

        /**
         * The 25-byte minimum is 8 sequence bytes, 16 tag bytes and 1 plaintext byte; a wrong
         * sequence is rejected before any decryption.
         */
        fun open(key: ByteArray, expectedSequence: Long, encrypted: ByteArray): ByteArray {
            require(encrypted.size in 25..300_000)
            require(ByteBuffer.wrap(encrypted, 0, 8).long == expectedSequence) { "Feil meldingsrekkef\u00f8lge." }
            val sequenceBytes = encrypted.copyOfRange(0, 8)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ByteArray(4) + sequenceBytes))
            cipher.updateAAD(LABEL + sequenceBytes)
            return cipher.doFinal(encrypted, 8, encrypted.size - 8)
        }

        /**
         * HMAC-SHA256 under the 32-byte key over a fixed label, the role byte (1 client, 2 server)
         * and the 32-byte transcript.
         */
        fun pairingProof(key: ByteArray, transcript: ByteArray, client: Boolean): ByteArray {
            require(key.size == 32 && transcript.size == 32) { "Ugyldig n\u00f8kkel for n\u00e6rdeling." }
            return hmac(key, "RalritixDrop/nearby/v1/tcp-bind".toByteArray(Charsets.US_ASCII) +
                byteArrayOf(if (client) 1 else 2) + transcript)
        }
    }
}
