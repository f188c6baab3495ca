package expo.modules.ourspacelibsignal

/**
 * Public half of one Kyber pre-key: its id, the base64 public key, the base64 signature over
 * it, and whether it is the last-resort key.
 */
data class KyberPreKeyPublic(
    val keyId: Int,
    val publicKeyB64: String,
    val signatureB64: String,
    val lastResort: Boolean,
)
