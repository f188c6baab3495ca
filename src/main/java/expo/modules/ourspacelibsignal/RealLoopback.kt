package expo.modules.ourspacelibsignal

import java.io.File
import java.security.SecureRandom
import java.util.Base64

import org.json.JSONObject
import org.signal.libsignal.protocol.SignalProtocolAddress

class RealLoopback(
    private val crypto: MasterKeyCrypto,
    private val userId: String,
    private val filesDir: File,
    private val codec: IdentityKeyPairCodec,
) {
    // -- Loopback party A/B -------------------------------------------------
    // Two in-process parties so the user can prove two libsignal identities
    // exchange E2EE ciphertext on-device. Raw process-local state, removed by
    // wipe().
    private fun loopbackRoot(): File = File(LibsignalStoreCrypto.userDir(filesDir, userId), "loopback")

    // Process-local loopback keystore parties. Each party persists its own stable
    // identity to a sealed file and reopens a per-party LibsignalProtocolStore and
    // a per-party sender-key store rooted at that party's own sub-directory, so it
    // never writes into the live store.
    private data class Party(val name: String, val keyPairBytes: ByteArray, val registrationId: Int, val dir: File)

    private fun partyDir(tag: String): File = File(loopbackRoot(), tag)
    private fun partyAddressName(tag: String): String = "loopback-$tag"

    /**
     * Returns null if an existing party file can't be read, even when create is true. A file that
     * won't open, isn't valid JSON or has another version is replaced with a new identity only
     * when create is true. Sessions already in dir still refer to the old identity.
     */
    private fun loadOrCreateParty(tag: String, create: Boolean): Party? {
        val dir = partyDir(tag)
        val file = File(dir, PARTY_FILE)
        if (file.exists()) {
            val sealed = try {
                file.readBytes()
            } catch (_: Exception) {
                return null
            }
            val plaintext = crypto.open(userId, sealed)
            if (plaintext != null) {
                try {
                    val json = JSONObject(String(plaintext))
                    if (json.getInt("v") == PARTY_VERSION) {
                        return Party(
                            name = partyAddressName(tag),
                            keyPairBytes = Base64.getDecoder().decode(json.getString("identityKeyPair")),
                            registrationId = json.getInt("registrationId"),
                            dir = dir,
                        )
                    }
                } catch (_: Exception) {
                    // Corrupt / old-layout disposable state: fall through. Only allow
                    // an explicit regen below when this call is allowed to create.
                }
            }
        }
        if (!create) return null
        val tmp = File(dir, "$PARTY_FILE.tmp")
        dir.mkdirs()
        val material = codec.generate()
        // The registration id is drawn from 0..16383.
        val registrationId = SecureRandom().nextInt(16384)
        val blob = JSONObject()
            .put("v", PARTY_VERSION)
            .put("identityKeyPair", Base64.getEncoder().encodeToString(material.serializedKeyPair))
            .put("registrationId", registrationId)
            .toString()
            .toByteArray()
        // Writing to a temp file and renaming means a crash never leaves a half-written party
        // file.
        tmp.writeBytes(crypto.seal(userId, blob))
        // If rename fails because the target exists, delete the target and retry once. A second
        // failure removes the temp file and throws Seal.
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) {
                tmp.delete()
                throw LibsignalStoreError.Seal
            }
        }
        return Party(
            name = partyAddressName(tag),
            keyPairBytes = material.serializedKeyPair,
            registrationId = registrationId,
            dir = dir,
        )
    }

    /** A per-party store rooted AT the party's OWN directory. */
    private fun protocolStore(party: Party): LibsignalProtocolStore =
        LibsignalProtocolStore(crypto, userId, party.dir, party.keyPairBytes, party.registrationId)

    private fun nativeStore(party: Party, protocol: LibsignalProtocolStore): LibsignalNativeStore =
        LibsignalNativeStore(protocol, LibsignalSenderKeyStore(crypto, userId, party.dir))

    /**
     * Establish A's session with B by processing B's real bundle into A's OWN
     * per-party store. Never touches the live store.
     */
    fun establish(): Map<String, Any?> {
        // With create = true, null comes only from an unreadable existing file, and then !!
        // throws.
        val a = loadOrCreateParty("a", create = true)!!
        val b = loadOrCreateParty("b", create = true)!!
        val bStore = protocolStore(b)
        nativeStore(b, bStore)
        // first() throws if the bundle has no Kyber prekeys. The one-time EC prekey is optional
        // and may be null.
        val ownB = RealBundleEngine(bStore).generateBundleMaterial(opkCount = 1, kyberOneTimeCount = 0)
        val peerBundle = RawPeerBundle(
            peerUserId = b.name,
            deviceId = 1,
            registrationId = ownB.registrationId,
            identityKeyB64 = ownB.identityKeyB64,
            signedPreKeyId = ownB.signedPreKey.keyId,
            signedPreKeyPubB64 = ownB.signedPreKey.publicKeyB64,
            signedPreKeySigB64 = ownB.signedPreKey.signatureB64,
            kyberPreKeyId = ownB.kyberPreKeys.first().keyId,
            kyberPreKeyPubB64 = ownB.kyberPreKeys.first().publicKeyB64,
            kyberPreKeySigB64 = ownB.kyberPreKeys.first().signatureB64,
            oneTimePreKey = ownB.oneTimePreKeys.firstOrNull(),
        )
        val aStore = protocolStore(a)
        val aNative = nativeStore(a, aStore)
        // Process B's bundle into A's store within the lock for B's address.
        aStore.locks.withLock(b.name, 1) {
            RealSessionEngine(aNative).processPeerBundle(selfUserId = a.name, bundle = peerBundle)
        }
        // Only A has a session at this point. B gets one only when it decrypts A's first prekey
        // message.
        return status()
    }

    /** Encrypt [direction] A→B or B→A message text at the sender and decrypt it at the other party. */
    fun send(direction: String, text: String): Map<String, Any?> {
        val a = loadOrCreateParty("a", create = false)
            ?: throw LibsignalStoreError.SelfCheck("loopback party a absent \u2014 establish first")
        val b = loadOrCreateParty("b", create = false)
            ?: throw LibsignalStoreError.SelfCheck("loopback party b absent \u2014 establish first")
        // Any direction other than "BtoA" is treated as A→B.
        val (senderP, recipientP) = if (direction == "BtoA") b to a else a to b
        // Each party runs over its own disposable proof store, never the live one.
        val sStore = protocolStore(senderP)
        val sEngine = RealSessionEngine(nativeStore(senderP, sStore))
        val sender = LibsignalSession(sStore, sEngine)
        // B→A needs B to hold a session already, and only decrypting an A→B prekey message creates
        // one.
        val sealed = sender.encrypt(senderP.name, 1, recipientP.name, 1, text.toByteArray())
        // Picks the decrypt path. A sender keeps sending prekey messages until it has received a
        // reply.
        val preKey = WireEncoding.isPreKeyEncoding(sealed.encoding)
        val rStore = protocolStore(recipientP)
        val rEngine = RealSessionEngine(nativeStore(recipientP, rStore))
        val recip = LibsignalSession(rStore, rEngine)
        val recvResult = recip.decryptInbound(
            recipientP.name, 1, senderP.name, 1,
            Base64.getDecoder().decode(sealed.body), preKey,
        )
        return mapOf(
            "direction" to direction,
            "wireType" to if (preKey) "preKey" else "whisper",
            "decryptedText" to recvResult.plaintext,
        )
    }

    /** Stored-session inventory. Loads existing parties only — never creates, never a fake. */
    fun status(): Map<String, Any?> {
        val a = loadOrCreateParty("a", create = false)
        val b = loadOrCreateParty("b", create = false)
        // The && short-circuit means an absent party's store is never opened.
        val aHasSessionForB = a != null && nativeStore(a, protocolStore(a)).containsSession(SignalProtocolAddress(partyAddressName("b"), 1))
        val bHasSessionForA = b != null && nativeStore(b, protocolStore(b)).containsSession(SignalProtocolAddress(partyAddressName("a"), 1))
        return mapOf(
            "aParty" to (a != null),
            "bParty" to (b != null),
            "aHasSessionForB" to aHasSessionForB,
            "bHasSessionForA" to bHasSessionForA,
        )
    }

    /** Remove loopback parties and all their sessions (never the live store). */
    fun wipe() {
        loopbackRoot().takeIf { it.exists() }?.deleteRecursively()
    }

    /** Self-contained proof; always wipes, even on failure. */
    fun selfTest(): Map<String, Any?> {
        // Starts from fresh identities so leftover sessions can't make the test pass. The finally
        // block wipes again and still lets exceptions propagate.
        wipe()
        try {
            val established = establish()
            val establishPass = established["aHasSessionForB"] as Boolean
            val roundTripPass = send("AtoB", "loopback-selftest")["decryptedText"] as String == "loopback-selftest"
            return linkedMapOf(
                "1_establish" to mapOf("pass" to establishPass, "detail" to "a\u2192b session established"),
                "2_roundtrip" to mapOf("pass" to roundTripPass, "detail" to "A\u2192B plaintext round-trips"),
                "allPass" to (establishPass && roundTripPass),
            )
        } finally {
            wipe()
        }
    }

    private companion object {
        const val PARTY_FILE = "party.blob"
        const val PARTY_VERSION = 1
    }
}
