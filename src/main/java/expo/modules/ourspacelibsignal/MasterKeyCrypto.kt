/*
 * Declares the per-user sealing contract that LibsignalStores hands, as one shared instance, to
 * each protocol, sender-key and loopback store it builds. Every call names the user whose master
 * key is used, so a blob must be opened under the same user id it was sealed with.
 */
package expo.modules.ourspacelibsignal

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Crypto boundary for the stores: seals and opens an opaque byte blob under a
 * per-user master key.
 */
interface MasterKeyCrypto {
  @Throws(
    LibsignalStoreError.Seal::class,
    IOException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
    CertificateException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  fun seal(userId: String, plaintext: ByteArray): ByteArray
  /**
   * Unlike seal, open declares no exceptions and returns a nullable array, so callers must handle
   * null.
   */
  fun open(userId: String, blob: ByteArray): ByteArray?

  /** Deletes the user's master key. */
  fun deleteMasterKey(userId: String)
}
