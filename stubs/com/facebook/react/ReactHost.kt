// Stand-in for React Native's ReactHost. It runs no JS engine: starting it loads the Expo
// modules it was given into an Expo AppContext, whose registry the JS side's stand-in (the
// example, the tests) calls through.
package com.facebook.react

import android.content.Context
import expo.modules.kotlin.AppContext

class ReactHost(context: Context, private val moduleClassNames: List<String>) {
  val appContext = AppContext(context)
  private var started = false

  @Synchronized
  fun start() {
    if (started) return
    started = true
    appContext.load(moduleClassNames)
  }

  @Synchronized
  fun destroy() {
    if (!started) return
    started = false
    appContext.destroy()
  }
}
