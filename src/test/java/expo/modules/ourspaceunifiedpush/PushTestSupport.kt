/*
 * Helpers for the push tests, built on Robolectric shadows. They register a distributor receiver
 * for another package, pump the main looper while waiting, mark the app process as cached, and
 * read back and check the banners posted on ContentlessWakeNotifier's channel.
 */
package expo.modules.ourspaceunifiedpush

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so each use reads the current test's application.
 */
val app get() = RuntimeEnvironment.getApplication()

/** Another app on the device that acts as a UnifiedPush distributor. */
fun installDistributor(packageName: String) {
  val receiver = ActivityInfo().apply {
    this.packageName = packageName
    name = "$packageName.RegisterReceiver"
    exported = true
    applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
  }
  val pm = shadowOf(app.packageManager)
  pm.addOrUpdateReceiver(receiver)
  // The receiver matches the REGISTER action, and that is what makes the package show up in
  // getDistributors in the tests.
  pm.addIntentFilterForReceiver(
    ComponentName(packageName, receiver.name),
    IntentFilter("org.unifiedpush.android.distributor.REGISTER"),
  )
}

/** Waits, running the main looper, until [condition] holds; fails after 15 s. */
fun await(what: String, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 15_000
  while (!condition()) {
    // The condition is checked before each step, so one that already holds returns without idling.
    assertTrue("timed out waiting until $what", System.currentTimeMillis() < deadline)
    // Main-thread work posted by callbacks runs only when the looper is idled. The 20 ms sleep
    // gives other threads time.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
  }
}

/** Puts the app's process in the background, as when the user has left it. */
fun sendAppToBackground() {
  val process = ActivityManager.RunningAppProcessInfo().apply {
    pid = Process.myPid()
    processName = app.packageName
    // IMPORTANCE_CACHED puts the app's process out of the foreground, which the push tests need
    // before a banner appears.
    importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
  }
  shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
}

fun postedNotifications(): List<Notification> =
  shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    .filter { it.channelId == ContentlessWakeNotifier.CHANNEL_ID }

fun assertBanner(title: String, text: String, notification: Notification) {
  assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE))
  assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT))
  // The tap target is read from the pending intent's saved intent, whose data must be the inbox
  // deep link.
  assertEquals(
    ContentlessWakeNotifier.INBOX_DEEP_LINK_URL,
    shadowOf(notification.contentIntent).savedIntent.dataString,
  )
}
