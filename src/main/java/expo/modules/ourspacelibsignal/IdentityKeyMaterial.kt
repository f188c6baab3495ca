/*
 * Pairs a serialized identity key pair with its serialized public key, compared by byte content.
 */
package expo.modules.ourspacelibsignal

data class IdentityKeyMaterial(
    val serializedKeyPair: ByteArray,
    val serializedPublicKey: ByteArray,
) {
    // byte[] fields default to reference equality in data classes.
    override fun equals(other: Any?): Boolean = other is IdentityKeyMaterial &&
        serializedKeyPair.contentEquals(other.serializedKeyPair) &&
        serializedPublicKey.contentEquals(other.serializedPublicKey)

    /**
     * Mixes both content hashes, so two instances holding equal bytes in separate arrays hash
     * alike, as equals requires.
     */
    override fun hashCode(): Int =
        31 * serializedKeyPair.contentHashCode() + serializedPublicKey.contentHashCode()
}
