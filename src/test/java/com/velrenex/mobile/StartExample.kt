package com.velrenex.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches the app under Robolectric and does the JS app's part through the host,
 * printing each call and its result. Run with `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val host = startApp()
    println("App started; modules loaded: ${host.moduleNames}")
    fun call(module: String, function: String, vararg args: Any?) {
      val result = host.module(module).call(function, *args)
      println("$module.$function(${args.joinToString()}) -> $result")
    }
    call("VelreNexLibsignal", "setActiveCryptoUser", "alice")
    call("VelreNexLibsignal", "generateIdentityIfAbsent")
    call("VelreNexLibsignal", "storeSelfCheck")
    call("VelreNexLibsignal", "loopbackSelfTest")
    call("VelreNexLibsignal", "libsignalGroupSelfTest")
    call("VelreNexUnifiedPush", "hasDistributor")
    call("VelreNexUnifiedPush", "registerDistributor")
  }
}
