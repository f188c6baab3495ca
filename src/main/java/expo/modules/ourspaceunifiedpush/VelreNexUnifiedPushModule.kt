package expo.modules.ourspaceunifiedpush

import android.content.Context
import android.content.SharedPreferences

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.unifiedpush.android.connector.UnifiedPush

class VelreNexUnifiedPushModule : Module() {
  private fun requireContext(): Context =
    appContext.reactContext ?: throw CodedException("unifiedpush: no Android application context")

  private fun endpointPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("velrenex_unifiedpush", Context.MODE_PRIVATE)

  override fun definition() = ModuleDefinition {
    Name("VelreNexUnifiedPush")

    Events("onNewEndpoint", "onRegistrationFailed", "onUnregistered")

    // Callers outside the module reach the emit functions through INSTANCE. It is null once the
    // module is destroyed.
    OnCreate { INSTANCE = this@VelreNexUnifiedPushModule }
    OnDestroy { INSTANCE = null }

    Function("getDistributors") { UnifiedPush.getDistributors(requireContext()) }

    Function("hasDistributor") {
      UnifiedPush.getDistributors(requireContext()).isNotEmpty()
    }

    Function("getEndpoint") {
      // Returns null instead of throwing when there is no React context.
      appContext.reactContext?.let { endpointPrefs(it).getString("endpoint", null) }
    }

    AsyncFunction("registerDistributor") {
      val context = requireContext()
      val distributors = UnifiedPush.getDistributors(context)
      if (distributors.isEmpty()) {
        // Having no distributor is reported in the result map rather than thrown.
        return@AsyncFunction mapOf("registered" to false, "reason" to "no-distributor")
      }
      // A previously saved distributor wins. Otherwise the first one found is saved, so later
      // registrations reuse it instead of picking again.
      val distributor = UnifiedPush.getSavedDistributor(context) ?: distributors.first().also {
        UnifiedPush.saveDistributor(context, it)
      }
      UnifiedPush.register(context)
      mapOf("registered" to true, "distributor" to distributor)
    }

    AsyncFunction("unregister") {
      val context = requireContext()
      UnifiedPush.unregister(context)
      // With the saved distributor removed, the next registerDistributor picks the first available
      // one again.
      UnifiedPush.removeDistributor(context)
      // Dropping the stored endpoint makes getEndpoint return null after unregistering.
      endpointPrefs(context).edit().remove("endpoint").apply()
    }

    // Records the wake URL and its JWT for the wake fallback.
    Function("setWakeSession") { wakeUrl: String, jwt: String ->
      WakeSessionStore.save(
        requireContext(),
        WakeSessionStore.WakeSession(wakeUrl = wakeUrl, jwt = jwt),
      )
    }

    Function("clearWakeSession") {
      val context = requireContext()
      // The service is stopped and its active flag cleared before the session is dropped. This way
      // the fallback is never left marked active without a session.
      VelreNexWakeFallbackService.stop(context)
      WakeSessionStore.setFallbackActive(context, false)
      WakeSessionStore.clear(context)
    }

    // Switch the wake fallback on. A no-op (returns false) without a stored
    // session; otherwise it marks the fallback active and starts the service.
    Function("startWakeFallback") {
      val context = requireContext()
      if (!WakeSessionStore.hasSession(context)) {
        false
      } else {
        // Clear any prior reauth-required flag.
        WakeSessionStore.setNeedsReauth(context, false)
        WakeSessionStore.setFallbackActive(context, true)
        VelreNexWakeFallbackService.start(context)
        true
      }
    }

    // Tear the fallback down without touching the stored session.
    Function("stopWakeFallback") {
      val context = requireContext()
      WakeSessionStore.setFallbackActive(context, false)
      VelreNexWakeFallbackService.stop(context)
    }

    // Whether the fallback service is currently running.
    Function("isWakeFallbackRunning") {
      VelreNexWakeFallbackService.running
    }

    // Whether re-authentication is required. Cleared on the next
    // startWakeFallback.
    Function("needsReauth") {
      WakeSessionStore.needsReauth(requireContext())
    }
  }

  fun emitNewEndpoint(url: String) = sendEvent("onNewEndpoint", mapOf("endpoint" to url))

  fun emitRegistrationFailed(reason: String) = sendEvent("onRegistrationFailed", mapOf("reason" to reason))

  fun emitUnregistered() = sendEvent("onUnregistered", mapOf())

  companion object {
    // Current module instance, set on create and cleared on destroy.
    @Volatile
    var INSTANCE: VelreNexUnifiedPushModule? = null
  }
}
