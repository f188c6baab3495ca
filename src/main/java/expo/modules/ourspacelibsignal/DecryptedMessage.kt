/*
 * Decryption result: plaintext plus flags for identity change and prekey-message use.
 */
package expo.modules.ourspacelibsignal

data class DecryptedMessage(
    val plaintext: String,
    val identityChanged: Boolean,
    val usedPreKeyMessage: Boolean,
)
