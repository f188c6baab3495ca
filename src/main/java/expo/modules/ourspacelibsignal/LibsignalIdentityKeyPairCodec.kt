/*
 * Generates libsignal identity keypairs and derives the serialized public key from stored keypair
 * bytes.
 */
package expo.modules.ourspacelibsignal

import org.signal.libsignal.protocol.IdentityKeyPair

/**
 * Production [IdentityKeyPairCodec] backed by libsignal's `IdentityKeyPair.generate()` /
 * `.serialize()`.
 */
class LibsignalIdentityKeyPairCodec : IdentityKeyPairCodec {
  override fun generate(): IdentityKeyMaterial {
    val keyPair = IdentityKeyPair.generate()
    return IdentityKeyMaterial(
      serializedKeyPair = keyPair.serialize(),
      serializedPublicKey = keyPair.publicKey.serialize(),
    )
  }

  /**
   * Any parse failure, whatever its kind, surfaces as a SelfCheck store error, and the original
   * exception is not kept as its cause.
   */
  override fun publicKeyOf(serializedKeyPair: ByteArray): ByteArray = try {
    IdentityKeyPair(serializedKeyPair).publicKey.serialize()
  } catch (e: Exception) {
    throw LibsignalStoreError.SelfCheck("invalid identity keypair bytes")
  }
}
