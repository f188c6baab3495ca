package expo.modules.ourspacelibsignal

import expo.modules.kotlin.exception.CodedException
import org.signal.libsignal.protocol.DuplicateMessageException

/**
 * The group layer over [GroupEngine]. Every operation runs under the shared
 * [LibsignalSenderKeyStore.locks] for the sender's address, so a decrypt and a concurrent
 * encrypt/create for the same sender never race.
 */
class LibsignalGroup(
  private val store: LibsignalSenderKeyStore,
  private val engine: GroupEngine,
) {
  fun createDistribution(
    selfName: String,
    selfDeviceId: Int,
    distributionId: String,
  ): ByteArray = store.locks.withLock(selfName, selfDeviceId) {
    // Creation locks on the local sender's own address, the same key used by encrypt.
    engine.createDistribution(selfName, selfDeviceId, distributionId)
  }

  fun processDistribution(
    senderName: String,
    senderDeviceId: Int,
    skdmBytes: ByteArray,
  ) = store.locks.withLock(senderName, senderDeviceId) {
    // Locked per sender, so distribution updates never interleave with that sender's decrypts.
    engine.processDistribution(senderName, senderDeviceId, skdmBytes)
  }

  fun encrypt(
    selfName: String,
    selfDeviceId: Int,
    distributionId: String,
    plaintext: ByteArray,
  ): ByteArray = store.locks.withLock(selfName, selfDeviceId) {
    engine.encrypt(selfName, selfDeviceId, distributionId, plaintext)
  }

  /**
   * Decrypt a group message and return its UTF-8 plaintext. A duplicate message, or one that
   * predates the sender-key chain, throws a [CodedException] with code `sender_key_duplicate`.
   * An [AssertionError] from the native layer is rethrown as a [RuntimeException], treated as
   * retryable. Any other throwable propagates unchanged.
   */
  fun decrypt(
    senderName: String,
    senderDeviceId: Int,
    ciphertext: ByteArray,
  ): String = store.locks.withLock(senderName, senderDeviceId) {
    try {
      // This String constructor replaces malformed UTF-8 bytes instead of throwing.
      String(
        engine.decrypt(senderName, senderDeviceId, ciphertext),
        Charsets.UTF_8
      )
    } catch (e: DuplicateMessageException) {
      // Duplicates get a fixed code so callers can tell them apart from retryable failures.
      throw CodedException(
        "sender_key_duplicate",
        "sender_key_duplicate: group message is a duplicate or predates the sender-key chain (unrecoverable)",
        e,
      )
    } catch (e: AssertionError) {
      // The AssertionError is kept as the cause, so the native message and stack trace survive.
      throw RuntimeException("group decrypt failed (unrecognized native error, treated as retryable): ${e.message}", e)
    }
  }
}
