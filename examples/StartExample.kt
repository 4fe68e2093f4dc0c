// The start example: launches the app under Robolectric as Android would (MainApplication, then
// MainActivity created, started and resumed) and prints what started. Run it with
//   mvn -B test -Dtest=StartExample
package com.pelmetix.app

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    // setup() creates, starts, resumes and shows the activity in order, so the activity returned
    // is the resumed one.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val application = activity.application as MainApplication
    val host = application.reactHost
    println("${application.getString(R.string.app_name)} started")
    println("  application: ${application.javaClass.name}, release level ${DefaultNewArchitectureEntryPoint.releaseLevel}")
    // Compared by identity: resumed prints true only when the host tracks this very activity.
    println("  activity: ${activity.javaClass.name}, resumed: ${host.currentActivity === activity}, finishing: ${activity.isFinishing}")
    // The host is expected to list FastCrypto and PaymentListener, as AppStartTest asserts.
    println("  modules registered with the React host: ${host.moduleNames.joinToString()}")
  }
}
