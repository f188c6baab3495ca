package expo.modules.ourspacelibsignal

/**
 * Immutable value pairing a numeric key id with its public key string.
 */
data class PreKeyPublic(
  val keyId: Int,
  val publicKeyB64: String,
)
