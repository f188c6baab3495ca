package expo.modules.ourspacelibsignal

import java.io.File
import java.security.SecureRandom
import java.util.Base64

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Orchestration layer over [LoopbackEngine] that (a) generates and persists the two fixed
 * parties' identity + registration ids on first run, and (b) exposes
 * `establish`/`send`/`status`/`wipe`.
 *
 * Party material is seal-at-rest under a [MasterKeyCrypto]; the party blob on disk is the raw
 * sealed bytes of the JSON payload.
 */
class LibsignalLoopback(
    private val crypto: MasterKeyCrypto,
    private val userId: String,
    private val filesDir: File,
    private val codec: IdentityKeyPairCodec,
    private val engine: LoopbackEngine,
) {
    private companion object {
        const val PARTY_VERSION = 1
        const val PARTY_FILE = "party.blob"
    }

    /**
     * Party material: the libsignal-serialized identity key pair and the registration id it pairs
     * with, in the byte format produced by [IdentityKeyPairCodec].
     */
    data class Party(val serializedKeyPair: ByteArray, val registrationId: Int)

    private fun loopbackRoot() = File(LibsignalStoreCrypto.userDir(filesDir, userId), "loopback")
    private fun partyDir(party: String) = File(loopbackRoot(), party)

    /** Load + decrypt a persisted party, or generate + persist a fresh one (seal-at-rest). */
    fun loadOrCreateParty(party: String, create: Boolean): Party? {
        val dir = partyDir(party)
        val file = File(dir, PARTY_FILE)
        if (file.exists()) {
            // An unreadable file returns null even when create is true, so existing material is
            // never overwritten after an I/O error.
            val persisted = try { file.readBytes() } catch (e: Exception) { return null }
            // A blob that fails to open, holds malformed JSON or carries another version falls
            // through and, when create is true, is replaced by fresh material.
            val plaintext = crypto.open(userId, persisted)
            if (plaintext != null) {
                try {
                    val json = JSONObject(String(plaintext, Charsets.UTF_8))
                    if (json.getInt("v") == PARTY_VERSION) {
                        val idKeyPair = Base64.getDecoder().decode(json.getString("identityKeyPair"))
                        val registrationId = json.getInt("registrationId")
                        return Party(idKeyPair, registrationId)
                    }
                } catch (_: Exception) { /* fall through to create */ }
            }
        }
        /**
         * With create false nothing is generated or written, so status can probe parties without
         * side effects.
         */
        if (!create) return null
        dir.mkdirs()
        val generated = codec.generate()
        /**
         * Yields a registration id in the range 0..16383.
         */
        val registrationId = SecureRandom().nextInt(16384)
        val payload = JSONObject()
            .put("v", PARTY_VERSION)
            .put("identityKeyPair", Base64.getEncoder().encodeToString(generated.serializedKeyPair))
            .put("registrationId", registrationId)
            .toString().toByteArray(Charsets.UTF_8)
        /**
         * Only the sealed bytes reach disk; the plaintext payload is never written.
         */
        atomicWrite(dir, file, crypto.seal(userId, payload))
        return Party(generated.serializedKeyPair, registrationId)
    }

    /** Establish the two-party session. */
    fun establish(): Map<String, Any?> {
        // Both parties must exist before the engine establishes; existing ones are reused, not
        // regenerated.
        loadOrCreateParty("a", create = true)
        loadOrCreateParty("b", create = true)
        engine.establish()
        // Reports the engine's own session state rather than assuming establish succeeded.
        return mapOf("established" to engine.hasSession())
    }

    /** Encrypt [plaintext] as [fromParty] and decrypt at the other party; returns the recovered bytes. */
    fun send(fromParty: String, plaintext: ByteArray): ByteArray {
        val msg = engine.encrypt(fromParty, plaintext)
        return engine.decrypt(fromParty = fromParty, ciphertext = msg.bytes, isPreKey = msg.isPreKeyMessage)
    }

    /** Status of the two parties + whether a live session exists. */
    fun status(): Map<String, Any?> = mapOf(
        "aParty" to (loadOrCreateParty("a", create = false) != null),
        "bParty" to (loadOrCreateParty("b", create = false) != null),
        "hasSession" to engine.hasSession()
    )

    /** Wipe all on-disk party material. */
    fun wipeLoopback() {
        val root = loopbackRoot()
        if (root.exists()) root.deleteRecursively()
    }

    private fun atomicWrite(dir: File, target: File, data: ByteArray) {
        // The temp file sits beside the target so the rename stays within one directory.
        val tmp = File(dir, "$PARTY_FILE.tmp")
        tmp.writeBytes(data)
        // If renaming onto an existing target fails, the target is deleted and the rename retried;
        // a second failure removes the temp file and throws Seal.
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) { tmp.delete(); throw LibsignalStoreError.Seal }
        }
    }
}
