package expo.modules.ourspacelibsignal

import java.util.Base64

/**
 * The 1:1 E2EE API over the encrypted [LibsignalProtocolStore] and the libsignal
 * [SessionEngine]: outbound [encrypt] and inbound [decryptInbound] / [decrypt], each
 * serialized via the store's per-peer lock and producing/consuming the ciphertext-tag +
 * base64 wire encoding.
 */
class LibsignalSession(
  private val store: LibsignalProtocolStore,
  private val engine: SessionEngine,
) {

  /** Encrypt `plaintext` to `(remoteName, remoteDeviceId)`. */
  fun encrypt(
    localName: String,
    localDeviceId: Int,
    remoteName: String,
    remoteDeviceId: Int,
    plaintext: ByteArray,
  ): EncryptedMessage = store.locks.withLock(remoteName, remoteDeviceId) {
    // The wire tag is chosen from the engine's own pre-key flag for this message, not from any
    // caller input.
    val message = engine.encrypt(localName, localDeviceId, remoteName, remoteDeviceId, plaintext)
    EncryptedMessage(
      Base64.getEncoder().encodeToString(message.bytes),
      WireEncoding.oneToOneTag(message.isPreKeyMessage),
    )
  }

  /**
   * Decrypt one PRE-KEY (first) or WHISPER message from a peer device and detect peer
   * identity change. Serialized via the per-peer lock. Returns the UTF-8 plaintext + the
   * `peerIdentityChanged` flag + which path (`isPreKey`). If a pre-key decrypt fails after
   * the identity was replaced, the previous identity is restored and the error rethrown.
   */
  fun decryptInbound(
    selfName: String,
    selfDeviceId: Int,
    peerName: String,
    peerDeviceId: Int,
    ciphertext: ByteArray,
    isPreKey: Boolean,
  ): DecryptedMessage = store.locks.withLock(peerName, peerDeviceId) {
    var peerIdentityChanged = false
    val plaintext = if (isPreKey) {
      // The identity is read from the pre-key message before decrypting, so it can be compared
      // with the stored one first.
      val incomingIdentity = engine.identityInPreKeyMessage(ciphertext)
      val existingIdentity = store.identity(peerName, peerDeviceId)
      // Only a known identity that differs from the incoming one is replaced; on first
      // contact or an unchanged key nothing is saved here.
      val rollback: ByteArray? = if (existingIdentity != null && !existingIdentity.contentEquals(incomingIdentity)) {
        // Saved before decryptPreKey runs, so the store already holds the incoming identity during
        // the decrypt.
        store.saveIdentity(peerName, peerDeviceId, incomingIdentity)
        peerIdentityChanged = true
        existingIdentity // snapshot to roll back if decrypt fails
      } else null
      try {
        engine.decryptPreKey(selfName, selfDeviceId, peerName, peerDeviceId, ciphertext)
      } catch (e: Exception) {
        // Restore the previous identity so a failed decrypt does not leave a newly bound one.
        rollback?.let { previous -> runCatching { store.saveIdentity(peerName, peerDeviceId, previous) } }
        throw e
      }
    } else {
      // The whisper path never touches identities, so peerIdentityChanged stays false here.
      engine.decryptWhisper(selfName, selfDeviceId, peerName, peerDeviceId, ciphertext)
    }
    DecryptedMessage(utf8(plaintext), peerIdentityChanged, isPreKey)
  }

  /**
   * Decrypt one stored `(encoding, ciphertext)` from `(remoteName, remoteDeviceId)`.
   * Routes on the wire encoding (pre-key vs whisper). Serialized via the per-peer lock;
   * returns the UTF-8 plaintext. The engine's exceptions propagate unchanged.
   */
  fun decrypt(
    localName: String,
    localDeviceId: Int,
    remoteName: String,
    remoteDeviceId: Int,
    encoding: String,
    ciphertext: ByteArray,
  ): String = store.locks.withLock(remoteName, remoteDeviceId) {
    // Any encoding not recognised as pre-key, including an unknown one, takes the whisper path.
    val plaintext = if (WireEncoding.isPreKeyEncoding(encoding)) {
      engine.decryptPreKey(localName, localDeviceId, remoteName, remoteDeviceId, ciphertext)
    } else {
      engine.decryptWhisper(localName, localDeviceId, remoteName, remoteDeviceId, ciphertext)
    }
    utf8(plaintext)
  }

  /** Strict UTF-8 decode: fails if the bytes do not round-trip. */
  private fun utf8(bytes: ByteArray): String {
    val text = String(bytes, Charsets.UTF_8)
    // String() replaces malformed input with U+FFFD instead of failing, so the re-encoded bytes
    // differ. For example, lone byte 0xFF decodes to U+FFFD, which re-encodes as the 3 bytes EF BF
    // BD.
    if (!text.toByteArray(Charsets.UTF_8).contentEquals(bytes)) {
      throw LibsignalStoreError.SelfCheck("decrypted bytes are not valid UTF-8")
    }
    return text
  }
}
