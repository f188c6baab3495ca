package expo.modules.ourspaceunifiedpush

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

/**
 * Encrypted at-rest store for the fallback wake session.
 *
 * The wake session is (a) the wake endpoint URL and (b) its JWT. Both are sealed with
 * AES-GCM (96-bit nonce) under a key that lives in the AndroidKeyStore, so they are never
 * plaintext in `SharedPreferences`.
 *
 * Layout: SharedPreferences holds one Base64 blob = `nonce(12) || ciphertext||tag`.
 *
 * Methods throw on Keystore failure; callers decide how to map that to "no session".
 */
internal object WakeSessionStore {

  private const val PREFS = "velrenex_wake_fallback"
  private const val KEY_SESSION = "session"
  private const val KEY_FALLBACK_ACTIVE = "fallback_active"
  /** Persisted flag marking that the subscription needs re-authorisation. */
  private const val KEY_NEEDS_REAUTH = "needs_reauth"

  private const val ANDROID_KEYSTORE = "AndroidKeyStore"
  private const val KEY_ALIAS = "org.velrenex.wakefallback.sessionKey"
  private const val TRANSFORM = "AES/GCM/NoPadding"
  private const val NONCE_LEN = 12
  private const val TAG_BITS = 128
  private const val TAG_LEN = 16

  private val lock = Any()

  private fun prefs(ctx: Context): SharedPreferences =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  // ------------------------------ public API ---------------------------------

  fun hasSession(ctx: Context): Boolean = prefs(ctx).contains(KEY_SESSION)

  fun setFallbackActive(ctx: Context, active: Boolean) {
    prefs(ctx).edit().putBoolean(KEY_FALLBACK_ACTIVE, active).apply()
  }

  fun isFallbackActive(ctx: Context): Boolean =
      prefs(ctx).getBoolean(KEY_FALLBACK_ACTIVE, false)

  /** Mark/clear the subscription-needs-reauth flag. */
  fun setNeedsReauth(ctx: Context, value: Boolean) {
    prefs(ctx).edit().putBoolean(KEY_NEEDS_REAUTH, value).apply()
  }

  fun needsReauth(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_NEEDS_REAUTH, false)

  data class WakeSession(val wakeUrl: String, val jwt: String)

  /** Encrypt + persist the session. */
  fun save(ctx: Context, session: WakeSession) {
    // load() splits at the first newline, so the URL must not contain '\n'; the JWT may.
    val payload = "${session.wakeUrl}\n${session.jwt}".toByteArray(Charsets.UTF_8)
    val blob = seal(payload)
    prefs(ctx).edit()
        .putString(KEY_SESSION, Base64.encodeToString(blob, Base64.NO_WRAP))
        .apply()
  }

  /** Decrypt + return the session, or null when absent / undecryptable (key invalidated). */
  fun load(ctx: Context): WakeSession? {
    val encoded = prefs(ctx).getString(KEY_SESSION, null) ?: return null
    val blob = try {
      Base64.decode(encoded, Base64.NO_WRAP)
    } catch (_: IllegalArgumentException) {
      return null
    }
    val plain = open(blob) ?: return null
    val text = String(plain, Charsets.UTF_8)
    // Everything before the first newline is the URL and everything after it is the JWT.
    val newline = text.indexOf('\n')
    if (newline < 0) return null
    return WakeSession(text.substring(0, newline), text.substring(newline + 1))
  }

  /** Delete the session + the encryption key. Idempotent; safe to call when empty. */
  fun clear(ctx: Context) {
    prefs(ctx).edit()
        .remove(KEY_SESSION)
        // Drop the re-auth flag too so it never lingers past the session it belonged to.
        .remove(KEY_NEEDS_REAUTH)
        .apply()
    // The next save() will generate a fresh key through ensureKey(). The fallback_active flag is
    // not removed here.
    deleteKey()
  }

  // ------------------------------ encryption ---------------------------------

  private fun keyStore(): KeyStore =
      KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

  /**
   * Lookup and generation share the lock so that two concurrent first saves cannot both generate a
   * key under the same alias.
   */
  private fun ensureKey(): SecretKey = synchronized(lock) {
    val ks = keyStore()
    (ks.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    kg.init(
        KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .build())
    kg.generateKey()
  }

  private fun seal(plaintext: ByteArray): ByteArray {
    val cipher = Cipher.getInstance(TRANSFORM)
    // No IV is passed in; with randomized encryption required, the Keystore picks the nonce
    // itself.
    cipher.init(Cipher.ENCRYPT_MODE, ensureKey())
    val iv = cipher.iv // GCM always generates a 12-byte IV
    val ct = cipher.doFinal(plaintext)
    // The blob is the 12-byte IV followed by the ciphertext with its 16-byte tag, the split that
    // open() expects.
    return iv + ct
  }

  private fun open(blob: ByteArray): ByteArray? {
    // A blob shorter than nonce plus tag cannot be valid, so it is rejected before the Keystore is
    // touched.
    if (blob.size < NONCE_LEN + TAG_LEN) return null
    // This only looks the key up and never creates one, so loading with no key returns null rather
    // than generating a key.
    val key = synchronized(lock) { keyStore().getKey(KEY_ALIAS, null) as? SecretKey }
        ?: return null
    return try {
      val nonce = blob.copyOfRange(0, NONCE_LEN)
      val ct = blob.copyOfRange(NONCE_LEN, blob.size)
      val cipher = Cipher.getInstance(TRANSFORM)
      cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
      cipher.doFinal(ct)
    } catch (_: Exception) {
      // Key invalidated / tag mismatch / corrupt blob -> treat as no session.
      null
    }
  }

  private fun deleteKey() {
    synchronized(lock) {
      val ks = keyStore()
      if (ks.containsAlias(KEY_ALIAS)) ks.deleteEntry(KEY_ALIAS)
    }
  }
}
