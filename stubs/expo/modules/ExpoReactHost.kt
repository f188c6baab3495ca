// Stand-ins for Expo's glue to React Native (expo is not served as a Maven artifact): the
// React host factory, the activity delegate wrapper and the application lifecycle dispatcher.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import java.util.concurrent.CopyOnWriteArrayList

object ExpoReactHostFactory {
  /** The host over the Expo modules that [packageList] (the autolinked package list) names. */
  fun getDefaultReactHost(context: Context, packageList: List<String>): ReactHost =
    ReactHost(context.applicationContext, packageList)
}

/** Wraps the app's delegate; Expo's own activity hooks have nothing to do in this host. */
class ReactActivityDelegateWrapper(
  activity: Activity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

/** What an Expo package registers to hear of the application's lifecycle. */
interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}
  fun onConfigurationChanged(newConfig: Configuration) {}
}

object ApplicationLifecycleDispatcher {
  val listeners = CopyOnWriteArrayList<ApplicationLifecycleListener>()

  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
