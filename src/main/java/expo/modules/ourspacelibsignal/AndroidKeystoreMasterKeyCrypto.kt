package expo.modules.ourspacelibsignal

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * [MasterKeyCrypto] on top of AndroidKeyStore. One AES-256-GCM key per
 * `userId`; the key bytes never leave the keystore.
 *
 * Sealed blobs are laid out as a 12-byte IV followed by the ciphertext and
 * its 16-byte GCM tag.
 */
class AndroidKeystoreMasterKeyCrypto : MasterKeyCrypto {

    /**
     * Serializes keystore access so that two first calls for one userId cannot both generate a
     * key.
     */
    private val lock = Any()

    /**
     * For example, userId "u1" gives the alias "org.velrenex.e2ee2.masterKey.u1".
     */
    private fun alias(userId: String) = "$KEY_ALIAS_PREFIX$userId"

    /**
     * Each call opens a fresh KeyStore instance with `load(null)`.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * Idempotent key get-or-create, held under `synchronized(lock)`.
     */
    private fun ensureKey(userId: String): SecretKey = synchronized(lock) {
        val store = keyStore()
        // A missing alias yields null and falls through to key generation.
        val existing = store.getKey(alias(userId), null) as? SecretKey
        if (existing != null) return@synchronized existing

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            alias(userId),
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .build()
        keyGen.init(spec)
        // generateKey stores the key under the alias and is also the block's result.
        keyGen.generateKey()
    }

    override fun seal(userId: String, plaintext: ByteArray): ByteArray {
        // A fresh Cipher each time; the Keystore generates the IV internally
        // (`setRandomizedEncryptionRequired(true)`).
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, ensureKey(userId))
        val iv = cipher.iv
        // open slices the first 12 bytes as the IV, so any other IV length would make the blob
        // unreadable.
        if (iv.size != LibsignalStoreCrypto.NONCE_LEN) throw LibsignalStoreError.Seal
        val ciphertext = cipher.doFinal(plaintext)
        // For example, a 5-byte plaintext gives 12 + 5 + 16 = 33 bytes.
        return iv + ciphertext
    }

    /**
     * Returns null on every failure path (missing key, truncated blob, GCM tag
     * mismatch).
     */
    override fun open(userId: String, blob: ByteArray): ByteArray? {
        // 28 is the 12-byte IV plus the 16-byte tag, the size of a sealed empty plaintext.
        if (blob.size < LibsignalStoreCrypto.NONCE_LEN + LibsignalStoreCrypto.TAG_LEN) return null
        // This is a lookup only: open never creates a key, so an unknown userId returns null.
        val key = synchronized(lock) {
            keyStore().getKey(alias(userId), null) as? SecretKey
        } ?: return null
        return try {
            val iv = blob.copyOfRange(0, LibsignalStoreCrypto.NONCE_LEN)
            val ciphertextAndTag = blob.copyOfRange(LibsignalStoreCrypto.NONCE_LEN, blob.size)
            val cipher = Cipher.getInstance(TRANSFORM)
            // The 128-bit tag length matches the 16-byte tag that seal appends.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(LibsignalStoreCrypto.TAG_BITS, iv))
            cipher.doFinal(ciphertextAndTag)
        } catch (_: Exception) {
            null
        }
    }

    override fun deleteMasterKey(userId: String) {
        synchronized(lock) {
            val store = keyStore()
            val keyAlias = alias(userId)
            // Deleting a missing key is a no-op.
            if (store.containsAlias(keyAlias)) store.deleteEntry(keyAlias)
        }
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS_PREFIX = "org.velrenex.e2ee2.masterKey."
        const val TRANSFORM = "AES/GCM/NoPadding"
    }
}
