package expo.modules.ourspacelibsignal

import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM helpers for the libsignal encrypted store and sender-key store, which
 * seal/open their blobs here on the Kotlin side.
 *
 * Blob format: `iv(12) || ciphertext || tag(16)`. `javax.crypto` appends the 16-byte GCM
 * tag to the ciphertext, so the output begins with the 12-byte IV and ends with the tag.
 *
 * Sizes: key 32 B, nonce 12 B, tag 16 B (128 b). `open` is fail-closed (any
 * malformed/auth-failed blob → null).
 */
object LibsignalStoreCrypto {
  const val KEY_LEN = 32
  const val NONCE_LEN = 12
  const val TAG_LEN = 16
  const val TAG_BITS = 128
  const val ROOT_DIR_NAME = "e2ee2"
  private const val TRANSFORM = "AES/GCM/NoPadding"
  /**
   * The pattern is anchored and excludes '.', '/' and '\\', so ".." or a nested path can never
   * match.
   */
  private val USERID_RE = Regex("^[A-Za-z0-9_-]+$")

  /** A `userId` is safe to embed in a directory name only if it is strict `[A-Za-z0-9_-]+`. */
  fun isValidUserId(userId: String): Boolean = userId.isNotEmpty() && USERID_RE.matches(userId)

  /** Reject path-traversal / malformed `userId`s BEFORE they ever reach the filesystem. */
  fun requireValidUserId(userId: String) {
    if (!isValidUserId(userId)) throw LibsignalStoreError.InvalidUserId
  }

  /** AES-256-GCM seal under an EXPLICIT 12-byte `nonce` → `nonce || ciphertext || tag`. */
  fun sealWithNonce(plaintext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray {
    // The caller must never reuse a nonce under the same key, because GCM loses confidentiality
    // and integrity on reuse.
    require(key.size == KEY_LEN) { "key must be $KEY_LEN bytes" }
    require(nonce.size == NONCE_LEN) { "nonce must be $NONCE_LEN bytes" }
    // Cipher instances are not thread-safe, so a fresh one is created for every call.
    val cipher = Cipher.getInstance(TRANSFORM)
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
    val ciphertextAndTag = cipher.doFinal(plaintext) // javax appends the 16-byte tag
    // The output length is 12 + plaintext + 16. For example, a 100-byte plaintext gives a 128-byte
    // blob.
    return nonce + ciphertextAndTag
  }

  /** AES-256-GCM open under a 32-byte `key`. Fail-closed → null on any malformation or
   *  auth failure. */
  fun open(blob: ByteArray, key: ByteArray): ByteArray? {
    // 28 bytes is the smallest valid blob, which is what an empty plaintext seals to.
    val minLen = NONCE_LEN + TAG_LEN
    if (blob.size < minLen || key.size != KEY_LEN) return null
    return try {
      val nonce = blob.copyOfRange(0, NONCE_LEN)
      val sealed = blob.copyOfRange(NONCE_LEN, blob.size)
      val cipher = Cipher.getInstance(TRANSFORM)
      cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
      cipher.doFinal(sealed)
    } catch (e: Exception) {
      // A tag mismatch, a wrong key or a truncated body all land here as null instead of an
      // exception.
      null
    }
  }

  /** Root dir for the encrypted libsignal store: `<files>/e2ee2`. */
  fun rootDir(filesDir: File): File = File(filesDir, ROOT_DIR_NAME)

  /** Per-user store dir → `<files>/e2ee2/<userId>/`. Caller MUST `requireValidUserId` first. */
  fun userDir(filesDir: File, userId: String): File = File(rootDir(filesDir), userId)

  /** Delete one user's dir (no cross-user effect). Best-effort. */
  fun deleteUserDir(filesDir: File, userId: String) {
    val dir = userDir(filesDir, userId)
    // The result of deleteRecursively is ignored, so a partial delete goes unreported.
    if (dir.exists()) dir.deleteRecursively()
  }
}
