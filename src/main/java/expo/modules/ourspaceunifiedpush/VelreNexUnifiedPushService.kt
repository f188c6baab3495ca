package expo.modules.ourspaceunifiedpush

import android.content.Context
import android.content.SharedPreferences
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * UnifiedPush connector service. Endpoint changes are persisted to
 * SharedPreferences and forwarded to the module when it is alive; registration
 * failures are only forwarded. An incoming message posts a wake notification.
 * The module may not be initialised, so every forward is null-safe.
 */
class VelreNexUnifiedPushService : PushService() {

  override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
    // Persisted before forwarding so the endpoint is kept even when the module is not loaded to
    // receive it.
    prefs().edit().putString(KEY_ENDPOINT, endpoint.url).apply()
    VelreNexUnifiedPushModule.INSTANCE?.emitNewEndpoint(endpoint.url)
  }

  override fun onMessage(message: PushMessage, instance: String) {
    // The payload is ignored; banner content comes from the summary endpoint instead.
    ContentlessWakeNotifier.showWakeNotification(applicationContext)
  }

  override fun onRegistrationFailed(reason: FailedReason, instance: String) {
    VelreNexUnifiedPushModule.INSTANCE?.emitRegistrationFailed(reason.name)
  }

  override fun onUnregistered(instance: String) {
    // Cleared so no stale endpoint remains stored after unregistration.
    prefs().edit().remove(KEY_ENDPOINT).apply()
    VelreNexUnifiedPushModule.INSTANCE?.emitUnregistered()
  }

  private fun prefs(): SharedPreferences =
    applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  companion object {
    const val PREFS = "velrenex_unifiedpush"
    const val KEY_ENDPOINT = "endpoint"
  }
}
