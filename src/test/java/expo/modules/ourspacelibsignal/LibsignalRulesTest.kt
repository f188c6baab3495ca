/*
 * Unit-tests the rules under the libsignal module without the app host: sealing and opening blobs,
 * user id checks, identity trust and base-key reuse in LibsignalProtocolStore, peer bundle
 * parsing, wire tags, and identity rollback after a failed prekey decrypt. All tests in a run
 * share one temp directory and one AndroidKeystoreMasterKeyCrypto. The keystore is installed
 * before each test, ahead of any seal or open.
 */
package expo.modules.ourspacelibsignal

import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import standin.AndroidKeyStoreStandIn

/** The rules the VelreNexLibsignal jobs rest on. */
class LibsignalRulesTest {
  private val crypto = AndroidKeystoreMasterKeyCrypto()
  private val dir = Files.createTempDirectory("store").toFile()

  @Before
  fun keystore() = AndroidKeyStoreStandIn.install()

  /**
   * Every store in a test uses the same dir, so store("mallory") reads the same files as store()
   * and differs only in its user.
   */
  private fun store(user: String = "alice") = LibsignalProtocolStore(crypto, user, dir, byteArrayOf(1), 7)

  @Test
  fun `sealed blobs open only whole, untouched and under their key`() {
    val key = ByteArray(32) { it.toByte() }
    // A fixed nonce keeps the sealed bytes repeatable. The checks below need the right key, the
    // full length and unchanged bytes, and each failure gives null rather than throwing.
    val sealed = LibsignalStoreCrypto.sealWithNonce("secret".toByteArray(), key, ByteArray(12))
    assertArrayEquals("secret".toByteArray(), LibsignalStoreCrypto.open(sealed, key))
    assertNull(LibsignalStoreCrypto.open(sealed, ByteArray(32)))
    assertNull(LibsignalStoreCrypto.open(sealed.copyOf(27), key))
    assertNull(LibsignalStoreCrypto.open(sealed.copyOf().also { it[14] = (it[14] + 1).toByte() }, key))

    // The keystore-backed crypto ties each blob to a user, so what alice seals, bob cannot open.
    val blob = crypto.seal("alice", "secret".toByteArray())
    assertArrayEquals("secret".toByteArray(), crypto.open("alice", blob))
    assertNull(crypto.open("bob", blob))
  }

  @Test
  fun `only plain names are user ids`() {
    assertTrue(LibsignalStoreCrypto.isValidUserId("user_1-A"))
    // The empty name, dot, slash, backslash and non-ASCII names are all refused. Each name is
    // passed as the assertion message, so a failure names the input.
    for (bad in listOf("", "..", "a/b", "a.b", "a\\b", "ü")) assertFalse(bad, LibsignalStoreCrypto.isValidUserId(bad))
    // requireValidUserId throws the typed error where isValidUserId would return false.
    assertThrows(LibsignalStoreError.InvalidUserId::class.java) { LibsignalStoreCrypto.requireValidUserId("../x") }
  }

  @Test
  fun `a replaced identity is the only one trusted, and base keys are guarded per signed prekey`() {
    val store = store()
    // An unknown peer counts as trusted, and the check stores nothing, as the null read that
    // follows shows.
    assertTrue(store.isTrustedIdentity("bob", 1, byteArrayOf(1)))
    assertNull(store.identity("bob", 1))
    store.saveIdentity("bob", 1, byteArrayOf(1))
    // Saving a different key over a stored one reports REPLACED_EXISTING. After that the old key
    // is no longer trusted for device 1, while device 2, with nothing stored, still accepts it.
    assertEquals(LibsignalProtocolStore.IdentityChange.REPLACED_EXISTING, store.saveIdentity("bob", 1, byteArrayOf(2)))
    assertFalse(store.isTrustedIdentity("bob", 1, byteArrayOf(1)))
    assertTrue(store.isTrustedIdentity("bob", 2, byteArrayOf(1)))

    // Kyber prekey 1000 accepts the same base key once for signed prekey 1 and once for signed
    // prekey 2. Repeating a pair that was already marked throws ReusedBaseKey.
    store.markKyberPreKeyUsed(1000, 1, byteArrayOf(5))
    store.markKyberPreKeyUsed(1000, 2, byteArrayOf(5))
    assertThrows(LibsignalRecordError.ReusedBaseKey::class.java) { store.markKyberPreKeyUsed(1000, 1, byteArrayOf(5)) }

    // Another user's key opens none of this user's records.
    store.storeSession("bob", 1, byteArrayOf(9))
    // A record written for another user loads as null rather than throwing.
    assertNull(store("mallory").loadSession("bob", 1))
  }

  @Test
  fun `a peer bundle is refused when it is not JSON or lacks a field`() {
    // Returns the SelfCheck message of a parse that must fail. endsWith allows text before the
    // reason.
    fun message(json: String) = assertThrows(LibsignalStoreError.SelfCheck::class.java) {
      LibsignalPublish.parsePeerBundle(json)
    }.message!!
    assertTrue(message("not json").endsWith("peer bundle is not a JSON object"))
    val key = """{"keyId":1,"publicKey":"AA==","signature":"AA=="}"""
    // whole has no closing brace, so each use appends either the brace or more fields. The one
    // nested key object serves as both the signed and the kyber prekey.
    val whole = """{"address":{"userId":"bob","deviceId":2},"registrationId":3,"identityKey":"AA==",
      "signedPreKey":$key,"kyberPreKey":$key"""
    // oneTimePreKey is optional and parses as null, and deviceId is read from the address object.
    assertNull(LibsignalPublish.parsePeerBundle("$whole}").oneTimePreKey)
    assertEquals(2, LibsignalPublish.parsePeerBundle("$whole}").deviceId)
    assertTrue(message("""{"address":{"userId":"bob"}}""").endsWith("malformed peer bundle"))
    // A oneTimePreKey that is present must be complete: one with only keyId fails the whole
    // bundle.
    assertTrue(message("""$whole,"oneTimePreKey":{"keyId":4}}""").endsWith("malformed peer bundle"))
  }

  @Test
  fun `only the X3DH tag marks a prekey message`() {
    // isPreKeyEncoding matches only the exact string x3dh-prekey/2, so another version or another
    // tag is not a prekey message.
    assertEquals("x3dh-prekey/2", WireEncoding.oneToOneTag(true))
    assertEquals("dr/2", WireEncoding.oneToOneTag(false))
    assertTrue(WireEncoding.isPreKeyEncoding("x3dh-prekey/2"))
    for (other in listOf("dr/2", "sk/3", "x3dh-prekey/1")) assertFalse(WireEncoding.isPreKeyEncoding(other))
  }

  @Test
  fun `a failed prekey decrypt from a changed identity restores the old identity`() {
    val store = store()
    store.saveIdentity("bob", 1, byteArrayOf(1))
    // Delegates everything to RealSessionEngine except two calls. The message claims identity
    // byteArrayOf(2), which differs from the saved 1, and decrypting it throws.
    val engine = object : SessionEngine by RealSessionEngine(LibsignalNativeStore(store, LibsignalSenderKeyStore(crypto, "alice", dir))) {
      override fun identityInPreKeyMessage(ciphertext: ByteArray) = byteArrayOf(2)
      override fun decryptPreKey(
        selfName: String, selfDeviceId: Int, peerName: String, peerDeviceId: Int, ciphertext: ByteArray,
      ): ByteArray = throw IllegalStateException("bad message")
    }
    assertThrows(IllegalStateException::class.java) {
      // The decrypt exception reaches the caller, and the identity stored for bob afterwards is
      // still the old one.
      LibsignalSession(store, engine).decryptInbound("alice", 1, "bob", 1, byteArrayOf(0), isPreKey = true)
    }
    assertArrayEquals(byteArrayOf(1), store.identity("bob", 1))
  }
}
