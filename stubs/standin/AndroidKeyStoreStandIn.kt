// Stand-in for the Android Keystore, a device service that Robolectric does not have: a JCA
// provider named "AndroidKeyStore" with a KeyStore that holds secret keys by alias (in memory,
// as long as the provider is installed) and an AES KeyGenerator that reads the alias and key
// size from KeyGenParameterSpec and stores the key it makes under that alias. The keys are plain
// AES keys, so the platform's "AES/GCM/NoPadding" Cipher uses them and draws its own IV.
// The example and the tests install it before the app starts, as a device has it before any app.
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
  private const val NAME = "AndroidKeyStore"

  /**
   * Installs the provider, appended so that it shadows no default algorithm. One left by another
   * class loader (another Robolectric sandbox) is replaced, as its classes can't read this one's
   * KeyGenParameterSpec.
   */
  fun install() {
    val existing = Security.getProvider(NAME)
    if (existing is KeystoreProvider) return
    if (existing != null) Security.removeProvider(NAME)
    Security.addProvider(KeystoreProvider())
  }

  private class KeystoreProvider : Provider(NAME, "1.0", "Android Keystore stand-in") {
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
      putService(object : Service(this, "KeyStore", NAME, KeyStoreImpl::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = KeyStoreImpl(secretKeys)
      })
      putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = AesGenerator(secretKeys)
      })
    }
  }

  private class AesGenerator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(random: SecureRandom?) =
      throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")

    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: engineInit(random)
    }

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "not initialised" }
      // A spec without a key size (the UnifiedPush connector's) gets the keystore's AES default.
      val bits = if (spec.keySize > 0) spec.keySize else 128
      val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
      keys[spec.keystoreAlias] = key
      return key
    }
  }

  private class KeyStoreImpl(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    // As on a device, an entry is handed out without a password.
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
      keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("secret keys only")
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("secret keys only")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("secret keys only")

    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }

    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("keys never leave the keystore")

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
  }
}
