package expo.modules.ourspaceunifiedpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Posts the tray notification for a UnifiedPush wake.
 *
 * [showWakeNotification] fetches a small inbox summary using the stored wake
 * URL + JWT and composes a title naming actual senders/requesters.
 *
 * Any fetch or parse failure falls back to a generic banner so the user still
 * knows to open the app.
 */
object ContentlessWakeNotifier {
  /**
   * On Android O+ an existing channel keeps its importance, so changing the values here does not
   * affect installs that already created it.
   */
  const val CHANNEL_ID = "velrenex_messages"
  private const val CHANNEL_NAME = "Messages"
  /**
   * Every wake posts under this single ID, so a newer banner replaces the previous one instead of
   * stacking.
   */
  private const val WAKE_NOTIFICATION_ID = 1001
  private const val WAKE_TITLE = "New message"
  private const val WAKE_BODY = "You have a new message"

  /**
   * Deep link the tap handler uses to open the inbox pre-targeted at the Messages
   * segment.
   */
  const val INBOX_DEEP_LINK_URL = "velrenex://notifications?segment=messages"

  /**
   * Posts the generic "New message" banner unless the app is in the foreground.
   */
  fun showContentlessWake(context: Context) {
    val ctx = context.applicationContext
    if (appInForeground(ctx)) return
    postNotification(ctx, WAKE_TITLE, WAKE_BODY)
  }

  /**
   * Composes a content-aware banner from the fetched inbox summary, falling back
   * to the generic banner. Nothing is posted while the app is in the foreground.
   */
  fun showWakeNotification(context: Context) {
    val ctx = context.applicationContext
    // Suppress BEFORE any fetch so we never even fetch in the foreground case.
    if (appInForeground(ctx)) return
    // Any exception from fetch, parse or compose is swallowed here so a banner is always posted.
    val composed = try {
      resolveWakeNotification(RealPushSummaryFetcher(ctx))
    } catch (_: Exception) {
      null
    }
    // Null also covers a summary with zero messages and zero requests, which still gets the
    // generic banner.
    if (composed != null) {
      postNotification(ctx, composed.title, composed.body)
    } else {
      postNotification(ctx, WAKE_TITLE, WAKE_BODY)
    }
  }

  private fun postNotification(ctx: Context, title: String, body: String) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Channels exist only on API 26+; below that the channel ID is ignored and the priority set on
    // the builder applies.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (nm.getNotificationChannel(CHANNEL_ID) == null) {
        nm.createNotificationChannel(
          NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        )
      }
    }

    val tapIntent: PendingIntent? = contentIntentFor(ctx)

    val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(ctx.applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(body)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)

    // With no resolvable intent the banner still posts, just without a tap action.
    if (tapIntent != null) {
      builder.setContentIntent(tapIntent)
    }

    NotificationManagerCompat.from(ctx).notify(WAKE_NOTIFICATION_ID, builder.build())
  }

  /**
   * Builds the tap intent for the wake banner. Uses the velrenex://notifications
   * deep link pre-targeted at Messages so tapping opens the inbox landing on the
   * Messages segment.
   *
   * Falls back to the launch intent if no activity in this package handles the
   * deep link, so tap is never dead.
   */
  private fun contentIntentFor(ctx: Context): PendingIntent? {
    val launch: Intent? = try {
      val deep = Intent(Intent.ACTION_VIEW, Uri.parse(INBOX_DEEP_LINK_URL)).apply {
        // Pinning the package means only this app's activities can receive the deep link.
        setPackage(ctx.packageName)
        // Required because the activity is started from a notification, outside any Activity
        // context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      // Guard at runtime so the tap is never dead when the deep link doesn't resolve.
      val resolved = deep.resolveActivity(ctx.packageManager)
      if (resolved != null) deep else ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
    } catch (_: Exception) {
      // Defensive: never let intent resolution crash the push receive path.
      ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
    }
    return launch?.let {
      // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes one PendingIntent for every
      // banner; FLAG_IMMUTABLE is mandatory when targeting API 31+.
      PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
  }

  /**
   * True when this process has FOREGROUND (100) importance, i.e. the user is
   * already looking at the app.
   */
  private fun appInForeground(ctx: Context): Boolean {
    val info = android.app.ActivityManager.RunningAppProcessInfo()
    android.app.ActivityManager.getMyMemoryState(info)
    return info.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  /**
   * Real [PushSummaryFetcher] backed by OkHttp + [WakeSessionStore]. Fetches
   * the summary from `<wakeBaseUrl>/summary` with the stored JWT. No session,
   * a malformed URL or a network failure surface as null so
   * [resolveWakeNotification] can fall back gracefully.
   */
  private class RealPushSummaryFetcher(private val ctx: Context) : PushSummaryFetcher {
    override fun fetch(): SummaryHttpResult? {
      // Without a stored session there is nothing to authenticate with, so no request is made.
      val stored = WakeSessionStore.load(ctx) ?: return null
      val summaryUrl = summaryUrlFromWakeUrl(stored.wakeUrl) ?: return null
      return try {
        // A fresh client per fetch; callTimeout bounds the whole call, including connect and body
        // read.
        val client = OkHttpClient.Builder()
          .callTimeout(FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
          .build()
        val req = Request.Builder()
          .url(summaryUrl)
          .header("Authorization", "Bearer ${stored.jwt}")
          .get()
          .build()
        // use closes the response; a missing body becomes an empty string, which the parser then
        // rejects as null.
        client.newCall(req).execute().use { resp ->
          SummaryHttpResult(resp.code, resp.body?.string() ?: "")
        }
      } catch (_: Exception) {
        // Network failure — surface as-null so the fallback banner fires.
        // Deliberately no log of summaryUrl or the raw exception message.
        null
      }
    }
  }

  /**
   * The fetch blocks the push receive path for at most this long before the fallback banner.
   */
  private const val FETCH_TIMEOUT_SECONDS = 5L
}
