/*
 * Holds a bundle's public parts: registration id, base64 identity key, and signed, one-time and
 * Kyber prekeys.
 */
package expo.modules.ourspacelibsignal

data class BundleMaterial(
    val registrationId: Int,
    val identityKeyB64: String,
    val signedPreKey: SignedPreKeyPublic,
    val oneTimePreKeys: List<PreKeyPublic>,
    val kyberPreKeys: List<KyberPreKeyPublic>,
)
