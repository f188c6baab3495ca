// Stand-in for React Native's entry point, which loads its native libraries; the stand-in host
// has none to load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Suppress("UNUSED_PARAMETER")
  fun loadReactNative(context: Context) = Unit
}
