/*
 * Encryption output: a string body plus a label naming that body's encoding.
 */
package expo.modules.ourspacelibsignal

data class EncryptedMessage(
    val body: String,
    val encoding: String,
)
