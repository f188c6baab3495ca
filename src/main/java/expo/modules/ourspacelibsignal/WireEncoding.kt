package expo.modules.ourspacelibsignal

/**
 * Wire-encoding tags for ciphertext envelopes.
 */
object WireEncoding {
  const val SK_V3 = "sk/3"
  const val DR_V2 = "dr/2"               // 1:1 Double Ratchet message
  /**
   * isPreKeyEncoding matches this exact string only, so DR_V2, SK_V3 and any unknown tag all read
   * as non-prekey.
   */
  const val X3DH_PREKEY_V2 = "x3dh-prekey/2" // 1:1 X3DH PreKeyWhisperMessage

  /**
   * Wire tag for a 1:1 message: the X3DH prekey tag for a PreKeyWhisperMessage,
   * otherwise the plain Double Ratchet tag.
   */
  fun oneToOneTag(isPreKeyMessage: Boolean): String = if (isPreKeyMessage) X3DH_PREKEY_V2 else DR_V2

  /** True for the X3DH first-flight encoding. */
  fun isPreKeyEncoding(encoding: String): Boolean = encoding == X3DH_PREKEY_V2
}
