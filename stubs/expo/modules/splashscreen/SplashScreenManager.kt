// Stand-in for expo-splash-screen's SplashScreenManager (not served as a Maven artifact). The
// stand-in host draws no UI, so there is no splash screen to keep on the activity.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @Suppress("UNUSED_PARAMETER")
  fun registerOnActivity(activity: Activity) = Unit
}
