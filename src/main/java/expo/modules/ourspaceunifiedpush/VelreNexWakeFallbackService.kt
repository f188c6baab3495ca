package expo.modules.ourspaceunifiedpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Foreground service that holds the wake SSE stream while the wake fallback is active: one
 * streaming GET of the stored wake URL, each `data` line posting a wake notification. A
 * dropped connection is retried with [WakeBackoff]; a rejected credential (401/403) marks
 * the session as needing re-authentication and stops the fallback.
 */
class VelreNexWakeFallbackService : Service() {
  @Volatile private var stopped = false
  @Volatile private var call: Call? = null
  private var worker: Thread? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    running = true
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startForeground(ONGOING_NOTIFICATION_ID, ongoingNotification())
    // A restart by the system after the fallback was switched off or the session dropped ends here.
    if (!WakeSessionStore.isFallbackActive(this) || WakeSessionStore.load(this) == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    if (worker == null) {
      worker = Thread(::holdStream, "velrenex-wake-sse").apply { start() }
    }
    return START_STICKY
  }

  override fun onDestroy() {
    stopped = true
    call?.cancel()
    worker?.interrupt()
    running = false
    super.onDestroy()
  }

  private fun holdStream() {
    val backoff = WakeBackoff()
    while (!stopped && WakeSessionStore.isFallbackActive(this)) {
      val session = WakeSessionStore.load(this) ?: break
      if (!stream(session, backoff)) {
        WakeSessionStore.setNeedsReauth(this, true)
        WakeSessionStore.setFallbackActive(this, false)
        break
      }
      try {
        Thread.sleep(backoff.nextDelayMs())
      } catch (_: InterruptedException) {
        break
      }
    }
    if (!stopped) stopSelf()
  }

  /** Reads one connection until it ends; false when the server rejects the credential. */
  private fun stream(session: WakeSessionStore.WakeSession, backoff: WakeBackoff): Boolean {
    val request = Request.Builder()
      .url(session.wakeUrl)
      .header("Authorization", "Bearer ${session.jwt}")
      .header("Accept", "text/event-stream")
      .get()
      .build()
    try {
      val current = client.newCall(request).also { call = it }
      if (stopped) current.cancel()
      current.execute().use { response ->
        if (response.code == 401 || response.code == 403) return false
        if (!response.isSuccessful) return true
        backoff.reset()
        val parser = WakeSseParser()
        val reader = response.body!!.charStream()
        val buffer = CharArray(1024)
        while (!stopped) {
          val n = reader.read(buffer)
          if (n < 0) break
          for (signal in parser.feed(String(buffer, 0, n))) {
            if (signal == WakeSseParser.Signal.WAKE) {
              ContentlessWakeNotifier.showWakeNotification(applicationContext)
            }
          }
        }
      }
    } catch (_: Exception) {
      // A failed or dropped connection is retried after the backoff.
    }
    return true
  }

  private fun ongoingNotification() = run {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
      )
    }
    NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(CHANNEL_NAME)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "velrenex_wake_fallback"
    private const val CHANNEL_NAME = "Message delivery"
    private const val ONGOING_NOTIFICATION_ID = 1002

    // The stream is idle between heartbeats; a read that waits longer than this is a dead link.
    private val client = OkHttpClient.Builder().readTimeout(90, TimeUnit.SECONDS).build()

    /** True from the service's creation to its destruction. */
    @Volatile
    var running = false
      private set

    fun start(context: Context) {
      ContextCompat.startForegroundService(context, Intent(context, VelreNexWakeFallbackService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, VelreNexWakeFallbackService::class.java))
    }
  }
}
