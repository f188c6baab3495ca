/*
 * Pairs serialized ciphertext with its prekey flag, and equals and hashCode compare the array by
 * content, not by reference.
 */
package expo.modules.ourspacelibsignal

data class SessionCiphertext(
    val bytes: ByteArray,
    val isPreKeyMessage: Boolean,
) {
    override fun equals(other: Any?): Boolean =
        other is SessionCiphertext && bytes.contentEquals(other.bytes) && isPreKeyMessage == other.isPreKeyMessage

    override fun hashCode(): Int = bytes.contentHashCode() * 31 + isPreKeyMessage.hashCode()
}
