package expo.modules.ourspacelibsignal

/**
 * Generates identity key pairs and extracts their public keys.
 */
interface IdentityKeyPairCodec {
    fun generate(): IdentityKeyMaterial

    @Throws(LibsignalStoreError.SelfCheck::class)
    fun publicKeyOf(serializedKeyPair: ByteArray): ByteArray
}
