package com.velrenex.mobile

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen is registered before super.onCreate sets up the activity.
    SplashScreenManager.registerOnActivity(this)
    // Passing null means no saved instance state is ever restored when the activity is recreated.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled
    ){})

  @SuppressLint("MissingSuperCall")
  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, Back on the root activity backgrounds the task instead of finishing it.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // Move the task to the background instead of finishing the root activity.
      if (!moveTaskToBack(false)) {
        // moveTaskToBack returns false when the task could not be moved, so the default handling
        // runs instead.
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
