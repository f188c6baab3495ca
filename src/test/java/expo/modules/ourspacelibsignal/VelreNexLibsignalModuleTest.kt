/*
 * Drives the VelreNexLibsignal Expo module through the launched app's host. Each function is
 * called by name with the argument types JS sends: numbers as Double, strings and JSON text. Every
 * call acts for whichever crypto user was set last, so the helpers set the user before acting.
 * They build peer bundles, send and receive messages, and set up an alice-to-bob session. With
 * them, tests walk identity, bundle, session, one-to-one and group flows between several users
 * inside one app.
 */
package expo.modules.ourspacelibsignal

import com.velrenex.mobile.startApp
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each VelreNexLibsignal job called as the JS app calls it, through the host that launched the app. */
@RunWith(RobolectricTestRunner::class)
class VelreNexLibsignalModuleTest {
  private lateinit var signal: AppContext.ModuleHolder

  @Before
  fun start() {
    // Each test gets a fresh startApp, and every helper below reuses this holder.
    signal = startApp().module("VelreNexLibsignal")
  }

  @Suppress("UNCHECKED_CAST")
  private fun map(function: String, vararg args: Any?) = signal.call(function, *args) as Map<String, Any?>

  private fun failure(function: String, vararg args: Any?): Exception =
    assertThrows(Exception::class.java) { signal.call(function, *args) }

  private fun identityOf(user: String): String {
    signal.call("setActiveCryptoUser", user)
    // Generating is idempotent, so this also returns an identity that already exists, and it
    // leaves user as the active user.
    return map("generateIdentityIfAbsent")["publicKeyB64"] as String
  }

  /** [user]'s generated bundle reshaped into the peer bundle JSON that libsignalProcessPeerBundle reads. */
  private fun peerBundleOf(user: String): String {
    signal.call("setActiveCryptoUser", user)
    // With (1.0, 0.0), going by the counts test, the bundle holds one one-time prekey and only the
    // last-resort kyber prekey. Index 0 of each array is therefore that key.
    val bundle = JSONObject(signal.call("libsignalGenerateBundle", 1.0, 0.0) as String)
    return JSONObject()
      .put("address", JSONObject().put("userId", user).put("deviceId", 1))
      .put("registrationId", bundle.getInt("registrationId"))
      .put("identityKey", bundle.getString("identityKey"))
      .put("signedPreKey", bundle.getJSONObject("signedPreKey"))
      .put("kyberPreKey", bundle.getJSONArray("kyberPreKeys").getJSONObject(0))
      .put("oneTimePreKey", bundle.getJSONArray("oneTimePreKeys").getJSONObject(0))
      .toString()
  }

  private fun send(from: String, to: String, text: String): Map<String, Any?> {
    signal.call("setActiveCryptoUser", from)
    // Sends to device 1 of the recipient. The result's body and encoding are what receive passes
    // back.
    return map("libsignalEncryptMessage", to, 1.0, text)
  }

  private fun receive(user: String, from: String, message: Map<String, Any?>): Map<String, Any?> {
    signal.call("setActiveCryptoUser", user)
    // Body and encoding are passed as sent, so the decrypt must pick prekey or normal handling
    // from the encoding tag.
    return map("libsignalDecryptMessage", from, 1.0, message["body"], message["encoding"])
  }

  /**
   * Bob's identity must exist before his bundle is generated. Afterwards alice is the active user
   * and holds a session for bob's device 1.
   */
  private fun aliceHasSessionWithBob() {
    identityOf("bob")
    val bob = peerBundleOf("bob")
    signal.call("setActiveCryptoUser", "alice")
    map("libsignalProcessPeerBundle", bob)
  }

  @Test
  fun `the active user scopes the calls, and a cleared or invalid one is refused`() {
    val alice = identityOf("alice")
    val bob = identityOf("bob")
    assertNotEquals(alice, bob)
    signal.call("setActiveCryptoUser", "alice")
    assertEquals(alice, map("getIdentityPublic")["publicKeyB64"])

    signal.call("clearActiveCryptoUser")
    // Once the user is cleared, any user-scoped call fails with this message.
    assertTrue(failure("generateIdentityIfAbsent").message!!.contains("no active crypto user"))
    // The setter accepts a path-like id, but the next user-scoped call refuses it.
    signal.call("setActiveCryptoUser", "../x")
    assertTrue(failure("generateIdentityIfAbsent").message!!.contains("invalid userId"))
  }

  @Test
  fun `the identity is generated once, read back, and sealed on disk`() {
    signal.call("setActiveCryptoUser", "alice")
    // Before generation, reading the identity gives null rather than failing.
    assertNull(signal.call("getIdentityPublic"))
    val first = map("generateIdentityIfAbsent")
    assertTrue(first["registrationId"] is Int)
    // A second call returns the same map, so the identity is not generated again.
    assertEquals(first, map("generateIdentityIfAbsent"))
    assertEquals(first, map("getIdentityPublic"))

    // The file lives under filesDir/e2ee2/<user>. Read as Latin-1, each byte maps to one char, and
    // neither the field name nor the raw public key bytes may appear in it.
    val blob = File(RuntimeEnvironment.getApplication().filesDir, "e2ee2/alice/identity.blob").readBytes()
    val text = String(blob, Charsets.ISO_8859_1)
    assertFalse(text.contains("identityKeyPair"))
    assertFalse(text.contains(String(Base64.getDecoder().decode(first["publicKeyB64"] as String), Charsets.ISO_8859_1)))
  }

  @Test
  fun `wiping a user removes only that user's identity`() {
    val bob = identityOf("bob")
    identityOf("alice")
    // Alice stays the active user after the wipe, so her read gives null, while bob's identity is
    // kept.
    signal.call("wipeCryptoUser", "alice")
    assertNull(signal.call("getIdentityPublic"))
    signal.call("setActiveCryptoUser", "bob")
    assertEquals(bob, map("getIdentityPublic")["publicKeyB64"])
  }

  @Test
  fun `the store, loopback and group self-checks all pass`() {
    signal.call("setActiveCryptoUser", "alice")
    for (check in listOf("storeSelfCheck", "loopbackSelfTest", "libsignalGroupSelfTest")) {
      val report = map(check)
      // The check name is the assertion message, and every nested map must also report pass, so a
      // failing sub-check shows in the output.
      assertEquals(check, true, report["allPass"])
      report.values.filterIsInstance<Map<*, *>>().forEach { assertEquals("$check $it", true, it["pass"]) }
    }
  }

  @Test
  fun `the loopback pair establishes, sends both ways and is wiped`() {
    signal.call("setActiveCryptoUser", "alice")
    assertEquals(true, map("loopbackEstablish")["aHasSessionForB"])
    val there = map("loopbackSend", "hello", "AtoB")
    assertEquals("hello", there["decryptedText"])
    // The first A-to-B message is a prekey message, and the B-to-A reply decrypts with no further
    // setup.
    assertEquals("preKey", there["wireType"])
    assertEquals("back", map("loopbackSend", "back", "BtoA")["decryptedText"])
    assertEquals(
      mapOf("aParty" to true, "bParty" to true, "aHasSessionForB" to true, "bHasSessionForA" to true),
      map("loopbackStatus"),
    )
    signal.call("wipeLoopback")
    assertEquals(false, map("loopbackStatus")["aParty"])
    assertEquals(false, map("loopbackStatus")["bParty"])
  }

  @Test
  fun `a generated bundle holds the asked counts of prekeys, negative counts acting as 0`() {
    signal.call("setActiveCryptoUser", "alice")
    val bundle = JSONObject(signal.call("libsignalGenerateBundle", 3.0, 2.0) as String)
    assertEquals(3, bundle.getJSONArray("oneTimePreKeys").length())
    val kyber = bundle.getJSONArray("kyberPreKeys")
    assertEquals(3, kyber.length())
    // With (3.0, 2.0) there are three one-time prekeys and three kyber keys: the two asked for
    // plus a last-resort key with id 1000 at the end.
    assertEquals(1000, kyber.getJSONObject(2).getInt("keyId"))
    assertTrue(kyber.getJSONObject(2).getBoolean("lastResort"))

    // Negative counts act as zero, yet the last-resort kyber key is still there.
    val empty = JSONObject(signal.call("libsignalGenerateBundle", -2.0, -1.0) as String)
    assertEquals(0, empty.getJSONArray("oneTimePreKeys").length())
    assertEquals(1, empty.getJSONArray("kyberPreKeys").length())
  }

  @Test
  fun `processing a peer's bundle establishes the session`() {
    identityOf("bob")
    val bob = peerBundleOf("bob")
    signal.call("setActiveCryptoUser", "alice")
    assertEquals(false, map("libsignalSessionStatus", "bob", 1.0)["hasSession"])
    assertEquals(
      mapOf("established" to true, "peerUserId" to "bob", "usedOneTimePreKey" to true),
      map("libsignalProcessPeerBundle", bob),
    )
    assertEquals(true, map("libsignalSessionStatus", "bob", 1.0)["hasSession"])
    // An empty object has no address or keys, so parsing fails with the malformed-bundle message.
    assertTrue(failure("libsignalProcessPeerBundle", "{}").message!!.contains("malformed peer bundle"))
  }

  @Test
  fun `messages go both ways, and a changed identity is reported`() {
    aliceHasSessionWithBob()
    val first = send("alice", "bob", "hi bob")
    // The first message of a new session carries the X3DH tag, and bob reports usedPreKeyMessage.
    assertEquals("x3dh-prekey/2", first["encoding"])
    assertEquals(
      mapOf("plaintext" to "hi bob", "identityChanged" to false, "usedPreKeyMessage" to true),
      receive("bob", "alice", first),
    )
    val reply = send("bob", "alice", "hi alice")
    // Bob's reply, sent on the session that now exists on both sides, uses dr/2.
    assertEquals("dr/2", reply["encoding"])
    assertEquals("hi alice", receive("alice", "bob", reply)["plaintext"])
    // A body that is not base64 is refused with a message that says so.
    assertTrue(failure("libsignalDecryptMessage", "bob", 1.0, "not base64!", "dr/2").message!!.contains("not valid base64"))

    // Bob reinstalls with a new identity and opens a new session to alice.
    signal.call("wipeCryptoUser", "bob")
    identityOf("bob")
    val alice = peerBundleOf("alice")
    signal.call("setActiveCryptoUser", "bob")
    map("libsignalProcessPeerBundle", alice)
    // Alice still holds bob's old identity. Decrypting from the reinstalled bob still returns the
    // plaintext but reports identityChanged.
    val fresh = receive("alice", "bob", send("bob", "alice", "new phone"))
    assertEquals("new phone", fresh["plaintext"])
    assertEquals(true, fresh["identityChanged"])
  }

  @Test
  fun `the peer identity key is the peer's public identity`() {
    val bob = identityOf("bob")
    aliceHasSessionWithBob()
    // For an established peer the key equals bob's own publicKeyB64, and a peer never seen gives
    // null.
    assertEquals(bob, signal.call("libsignalPeerIdentityKey", "bob", 1.0))
    assertNull(signal.call("libsignalPeerIdentityKey", "carol", 1.0))
  }

  @Test
  fun `a group message reaches the member once`() {
    // A random UUID, because group encrypt refuses an id that is not a UUID, as the last check
    // shows.
    val group = UUID.randomUUID().toString()
    signal.call("setActiveCryptoUser", "alice")
    val distribution = signal.call("libsignalGroupCreateDistribution", group)
    signal.call("setActiveCryptoUser", "bob")
    // Bob processes alice's distribution message for device 1 before the group message is
    // decrypted.
    signal.call("libsignalGroupProcessDistribution", "alice", 1.0, distribution)
    signal.call("setActiveCryptoUser", "alice")
    val body = map("libsignalGroupEncrypt", group, "hello group")["body"]
    signal.call("setActiveCryptoUser", "bob")
    assertEquals("hello group", map("libsignalGroupDecrypt", "alice", 1.0, body)["plaintext"])

    // Decrypting the same body a second time fails with code sender_key_duplicate, so each group
    // message is delivered only once.
    val duplicate = failure("libsignalGroupDecrypt", "alice", 1.0, body)
    assertEquals("sender_key_duplicate", (duplicate as CodedException).code)
    assertTrue(failure("libsignalGroupEncrypt", "not-a-uuid", "x").message!!.contains("not a valid UUID"))
  }
}
