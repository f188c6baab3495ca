/*
 * Value holder for a key id with its public key and signature strings.
 */
package expo.modules.ourspacelibsignal

data class SignedPreKeyPublic(
  val keyId: Int,
  val publicKeyB64: String,
  val signatureB64: String,
)
