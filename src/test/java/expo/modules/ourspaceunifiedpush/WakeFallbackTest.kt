/*
 * Runs the VelreNexUnifiedPush module through the AppContext registry, calling its functions as JS
 * would, against a local WakeServer that issues a token and streams wakes. Each test stores the
 * server's wake URL and token as the session and starts the fallback. Robolectric then builds and
 * starts the service from the intent the module sent, because it records a start rather than
 * running it. The server's openStreams count and the module's isWakeFallbackRunning and
 * needsReauth answers show what the service did.
 */
package expo.modules.ourspaceunifiedpush

import com.velrenex.mobile.startApp
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.WakeServer

/** The wake fallback jobs, through the module as the host loaded it, with the app in the background. */
@RunWith(RobolectricTestRunner::class)
class WakeFallbackTest {
  /**
   * Found by its Name at setup; call rejects a wrong argument count and returns null where the
   * function gives Unit.
   */
  private lateinit var push: AppContext.ModuleHolder

  @Before
  fun start() {
    push = startApp().module("VelreNexUnifiedPush")
    sendAppToBackground()
  }

  /** Android starting the service from the intent the module sent. */
  private fun startedService(): ServiceController<VelreNexWakeFallbackService> {
    // Takes the earliest start intent Robolectric recorded, or null when none was sent.
    val intent = shadowOf(app).nextStartedService
    assertEquals(VelreNexWakeFallbackService::class.java.name, intent.component!!.className)
    // The service receives the module's own intent, so whatever it carries reaches onStartCommand
    // with start id 1.
    return Robolectric.buildService(VelreNexWakeFallbackService::class.java, intent).create().startCommand(0, 1)
  }

  @Test
  fun `the fallback holds the wake stream and posts a banner per wake until stopped`() {
    WakeServer().use { server ->
      push.call("setWakeSession", server.wakeUrl, server.token)
      assertEquals(true, push.call("startWakeFallback"))
      val service = startedService()
      assertEquals(true, push.call("isWakeFallbackRunning"))
      await("the stream is open") { server.openStreams.get() == 1 }

      server.addMessage("ana")
      await("a banner is posted") { postedNotifications().isNotEmpty() }
      // Summary of one message from ana: count 1, senders [ana], which the composer turns into
      // this title and body.
      assertBanner("New message from ana", "Tap to open VelreNex", postedNotifications().single())

      push.call("stopWakeFallback")
      // Robolectric only records the stop, so the test destroys the service itself before the
      // running flag reads false and the stream closes.
      assertEquals(VelreNexWakeFallbackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
      service.destroy()
      assertEquals(false, push.call("isWakeFallbackRunning"))
      await("the stream is closed") { server.openStreams.get() == 0 }
    }
  }

  @Test
  fun `a revoked token stops the fallback until it is started again`() {
    WakeServer().use { server ->
      push.call("setWakeSession", server.wakeUrl, server.token)
      push.call("startWakeFallback")
      val service = startedService()
      await("the stream is open") { server.openStreams.get() == 1 }

      // From here the server refuses the token with 401 and ends the open stream.
      server.revokeToken()
      await("the credential is rejected") { push.call("needsReauth") == true }
      await("the service stops itself") { shadowOf(service.get()).isStoppedBySelf }
      service.destroy()

      // The same session starts again at once, and a new start clears the reauth flag.
      assertEquals(true, push.call("startWakeFallback"))
      assertEquals(false, push.call("needsReauth"))
    }
  }

  @Test
  fun `without a session the fallback does not start, and a restart by the system stops at once`() {
    assertEquals(false, push.call("startWakeFallback"))
    assertNull(shadowOf(app).nextStartedService)

    // No session is set, so the service stops itself within its first start command.
    val restarted = Robolectric.buildService(VelreNexWakeFallbackService::class.java).create().startCommand(0, 1)
    assertTrue(shadowOf(restarted.get()).isStoppedBySelf)
    restarted.destroy()
  }
}
