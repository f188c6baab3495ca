/*
 * Launches the app under Robolectric and checks the shell around Expo. It checks that startApp's
 * host holds both Expo modules with the application as context, that back on MainActivity finishes
 * it, and that MainApplication passes configuration changes on to Expo's lifecycle listeners.
 */
package com.velrenex.mobile

import android.content.res.Configuration
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
  @Test
  fun `launching the app loads both Expo modules with the application as their context`() {
    val host = startApp()
    // Set equality needs exactly these two names, so an extra module fails the check as much as a
    // missing one.
    assertEquals(setOf("VelreNexLibsignal", "VelreNexUnifiedPush"), host.moduleNames)
    assertSame(RuntimeEnvironment.getApplication(), host.reactContext)
  }

  @Test
  fun `back on the root activity finishes it on SDK 35`() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun `a configuration change is handed to Expo`() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val seen = mutableListOf<Configuration>()
    val listener = object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        seen += newConfig
      }
    }
    // The dispatcher's listener list is process-wide, so the listener is removed in finally to
    // keep it out of later tests in the same Robolectric process.
    ApplicationLifecycleDispatcher.listeners += listener
    try {
      // A copy of the current configuration with fontScale 1.5, so the list check shows that this
      // configuration reached the listener exactly once.
      val config = Configuration(app.resources.configuration).apply { fontScale = 1.5f }
      app.onConfigurationChanged(config)
      assertEquals(listOf(config), seen)
    } finally {
      ApplicationLifecycleDispatcher.listeners -= listener
    }
  }
}
