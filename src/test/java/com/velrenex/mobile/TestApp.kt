package com.velrenex.mobile

import com.facebook.react.ReactApplication
import expo.modules.kotlin.AppContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.AndroidKeyStoreStandIn

/** Installs the keystore stand-in, launches MainActivity as the launcher does, and returns the host's modules. */
fun startApp(): AppContext {
  AndroidKeyStoreStandIn.install()
  Robolectric.buildActivity(MainActivity::class.java).setup()
  return (RuntimeEnvironment.getApplication() as ReactApplication).reactHost.appContext
}
