/*
 * Drives the VelreNexUnifiedPush module through the launched app's host and plays the parts of the
 * distributor and of Android around it. It installs a distributor receiver, binds the connector to
 * the app's push service and sends the broadcasts a distributor app would send. Tests cover
 * finding distributors, registering and unregistering, endpoint events forwarded to JS, and
 * banners built from a WakeServer summary or the generic text. They also cover the sealed wake
 * session in shared preferences. The connector's bind can outlast a test in the shared process, so
 * teardown waits for it to unbind.
 */
package expo.modules.ourspaceunifiedpush

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.velrenex.mobile.startApp
import expo.modules.kotlin.AppContext
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.UnifiedPush
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage
import standin.WakeServer

/** Each VelreNexUnifiedPush job called as the JS app calls it, through the host that launched the app. */
@RunWith(RobolectricTestRunner::class)
class VelreNexUnifiedPushModuleTest {
  private lateinit var push: AppContext.ModuleHolder

  @Before
  fun start() {
    push = startApp().module("VelreNexUnifiedPush")
  }

  /**
   * The connector keeps its bind to the push service in a process-wide object, and Robolectric keeps
   * the process between tests: a test that bound ends when the connector lets go (it unbinds 5 s
   * after binding) and has been told the service is gone.
   */
  @After
  fun awaitUnbind() {
    // Idling the looper inside await lets the connector's delayed unbind run, and the final idle
    // delivers whatever the unbind posted.
    await("the connector lets go of the push service") { shadowOf(app).boundServiceConnections.isEmpty() }
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The app's push service as the connector reaches it: by the action it binds to. */
  private fun pushService(): VelreNexUnifiedPushService {
    val intent = Intent(PushService.ACTION_PUSH_EVENT).setPackage(app.packageName)
    // single() fails if the action resolves to no service or to several, and the name check ties
    // it to this class.
    val found = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo
    assertEquals(VelreNexUnifiedPushService::class.java.name, found.name)
    // Built with the same intent and then created, so the service is ready for a bind or a direct
    // call.
    return Robolectric.buildService(VelreNexUnifiedPushService::class.java, intent).create().get()
  }

  @Test
  fun `distributors are the installed distributor apps`() {
    assertEquals(emptyList<String>(), push.call("getDistributors"))
    assertEquals(false, push.call("hasDistributor"))
    installDistributor("org.example.distributor")
    assertEquals(listOf("org.example.distributor"), push.call("getDistributors"))
    assertEquals(true, push.call("hasDistributor"))
  }

  @Test
  fun `registering saves the distributor, and unregistering drops it with the endpoint`() {
    // With no distributor installed, register returns a reason instead of throwing.
    assertEquals(mapOf("registered" to false, "reason" to "no-distributor"), push.call("registerDistributor"))
    installDistributor("org.example.distributor")
    assertEquals(
      mapOf("registered" to true, "distributor" to "org.example.distributor"),
      push.call("registerDistributor"),
    )
    assertEquals("org.example.distributor", UnifiedPush.getSavedDistributor(app))
    // The connector reaches the distributor through a REGISTER broadcast addressed to its package.
    val broadcast = shadowOf(app).broadcastIntents.last { it.action == "org.unifiedpush.android.distributor.REGISTER" }
    assertEquals("org.example.distributor", broadcast.`package`)

    // An endpoint is delivered first, so unregister has one to drop and the null from getEndpoint
    // reflects the unregister.
    pushService().onNewEndpoint(PushEndpoint("https://push.example/abc", null, false), "default")
    push.call("unregister")
    assertNull(UnifiedPush.getSavedDistributor(app))
    assertNull(push.call("getEndpoint"))
  }

  /**
   * Registers with an installed distributor, and plays Android's part in the connector's bind to the
   * app's push service. Returns the registration's token, which the distributor answers with.
   */
  private fun registerWithDistributor(): String {
    installDistributor("org.example.distributor")
    push.call("registerDistributor")
    val intent = Intent(PushService.ACTION_PUSH_EVENT).setPackage(app.packageName)
    // Robolectric answers a bindService for this intent with the service's own binder, so the
    // connector's bind reaches the service created here.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
      intent,
      ComponentName(app, VelreNexUnifiedPushService::class.java),
      pushService().onBind(intent),
    )
    // The last REGISTER broadcast is the one just sent. Its token is what the distributor sends
    // back with every event.
    return shadowOf(app).broadcastIntents.last { it.action == "org.unifiedpush.android.distributor.REGISTER" }
      .getStringExtra("token")!!
  }

  /** A broadcast from the distributor to the app, as a distributor app sends it. */
  private fun distributorSends(action: String, token: String, extras: Intent.() -> Unit = {}) {
    // Uses the connector's action prefix and the registration token. Idling afterwards runs the
    // receiver and the module's handling before the test checks anything.
    app.sendBroadcast(Intent("org.unifiedpush.android.connector.$action").setPackage(app.packageName)
      .putExtra("token", token).apply(extras))
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun `the distributor's endpoint events reach the module and JS`() {
    val token = registerWithDistributor()
    // UNREGISTERED, two events later, clears this endpoint again.
    distributorSends("NEW_ENDPOINT", token) { putExtra("endpoint", "https://push.example.net/up/xyz") }
    assertEquals("https://push.example.net/up/xyz", push.call("getEndpoint"))
    distributorSends("REGISTRATION_FAILED", token) { putExtra("reason", "NETWORK") }
    distributorSends("UNREGISTERED", token)
    assertNull(push.call("getEndpoint"))
    // push.events holds every event the module sent to JS, as name and payload pairs, in order, so
    // REGISTRATION_FAILED shows up here even though it changes no stored state.
    assertEquals(
      listOf(
        "onNewEndpoint" to mapOf("endpoint" to "https://push.example.net/up/xyz"),
        "onRegistrationFailed" to mapOf("reason" to "NETWORK"),
        "onUnregistered" to emptyMap<String, Any?>(),
      ),
      push.events.toList(),
    )
  }

  @Test
  fun `a push message posts the banner the server's summary names`() {
    // The server holds two messages, from ana and ben, and the wake session points the module at
    // it before registering.
    WakeServer().use { server ->
      server.addMessage("ana")
      server.addMessage("ben")
      push.call("setWakeSession", server.wakeUrl, server.token)
      val token = registerWithDistributor()
      // A one-byte message with an id, as a distributor passes it on.
      val message: Intent.() -> Unit = { putExtra("bytesMessage", byteArrayOf(1)).putExtra("id", "m1") }

      distributorSends("MESSAGE", token, message)
      // While the app's process is in the foreground, a push message posts nothing.
      assertTrue("nothing is posted while the app is in the foreground", postedNotifications().isEmpty())

      sendAppToBackground()
      distributorSends("MESSAGE", token, message)
      // Once the app is in the background, the same message leads to the server's summary: two
      // messages from ana and ben give the title 2 new messages from ana and ben.
      assertBanner("2 new messages from ana and ben", "Tap to open VelreNex", postedNotifications().single())
    }
  }

  @Test
  fun `a push message with the server unreachable posts the generic banner`() {
    val server = WakeServer()
    // The session is stored before the server closes, so the module's fetch fails and the banner
    // falls back to the generic text.
    push.call("setWakeSession", server.wakeUrl, server.token)
    server.close()
    sendAppToBackground()
    // The message is handed straight to the service, skipping the distributor broadcast.
    pushService().onMessage(PushMessage(byteArrayOf(), true), "default")
    assertBanner("New message", "You have a new message", postedNotifications().single())
  }

  @Test
  fun `the wake session is stored sealed, and clearing it stops the fallback and drops the reauth flag`() {
    push.call("setWakeSession", "https://wake.example/wake", "jwt-secret")
    // Every stored value is joined into one text, and neither the wake host nor the token may
    // appear in it.
    val stored = app.getSharedPreferences("velrenex_wake_fallback", 0).all.values.joinToString()
    assertFalse(stored.contains("wake.example"))
    assertFalse(stored.contains("jwt-secret"))
    assertEquals(
      WakeSessionStore.WakeSession("https://wake.example/wake", "jwt-secret"),
      WakeSessionStore.load(app),
    )

    WakeSessionStore.setNeedsReauth(app, true)
    push.call("clearWakeSession")
    assertEquals(
      VelreNexWakeFallbackService::class.java.name,
      shadowOf(app).nextStoppedService.component!!.className,
    )
    assertNull(WakeSessionStore.load(app))
    // The reauth flag set above is cleared along with the session.
    assertEquals(false, push.call("needsReauth"))
  }

  @Test
  fun `the contentless wake posts the generic banner`() {
    sendAppToBackground()
    ContentlessWakeNotifier.showContentlessWake(app)
    // showContentlessWake posts the same generic banner as the unreachable-server case.
    assertBanner("New message", "You have a new message", postedNotifications().single())
  }

  @Test
  fun `a missing or undecryptable session loads as none`() {
    assertNull(WakeSessionStore.load(app))
    WakeSessionStore.save(app, WakeSessionStore.WakeSession("https://wake.example/wake", "jwt"))
    val prefs = app.getSharedPreferences("velrenex_wake_fallback", 0)
    // The session is kept as base64 under the key session. Changing its last byte must make load
    // return null, and so must text that is not base64.
    val blob = Base64.getDecoder().decode(prefs.getString("session", null))
    blob[blob.size - 1] = (blob.last() + 1).toByte()
    prefs.edit().putString("session", Base64.getEncoder().encodeToString(blob)).commit()
    assertNull(WakeSessionStore.load(app))
    prefs.edit().putString("session", "not base64 !").commit()
    assertNull(WakeSessionStore.load(app))
  }
}
