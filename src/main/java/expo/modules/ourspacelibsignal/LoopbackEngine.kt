package expo.modules.ourspacelibsignal

/**
 * Contract of the in-memory loopback engine: establish a session, query it,
 * and encrypt / decrypt over it.
 */
interface LoopbackEngine {
  /** Establish the loopback session. */
  fun establish()

  /**
   * Reports whether a loopback session exists for encrypt and decrypt to use.
   */
  fun hasSession(): Boolean

  /** Loopback encrypt of [plaintext] from [fromParty]. */
  fun encrypt(fromParty: String, plaintext: ByteArray): SessionCiphertext

  /** Loopback decrypt of [ciphertext] from [fromParty]. */
  fun decrypt(fromParty: String, ciphertext: ByteArray, isPreKey: Boolean): ByteArray
}
