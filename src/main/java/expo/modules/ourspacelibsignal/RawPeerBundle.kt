package expo.modules.ourspacelibsignal

/** A peer's published bundle, as fetched. */
data class RawPeerBundle(
    val peerUserId: String,
    val deviceId: Int,
    val registrationId: Int,
    val identityKeyB64: String,
    val signedPreKeyId: Int,
    val signedPreKeyPubB64: String,
    val signedPreKeySigB64: String,
    val kyberPreKeyId: Int,
    val kyberPreKeyPubB64: String,
    val kyberPreKeySigB64: String,
    val oneTimePreKey: PreKeyPublic?,
)
