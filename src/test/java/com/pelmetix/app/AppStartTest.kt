/*
 * Boots the app as the system would and checks that the React host registered exactly the
 * FastCrypto and PaymentListener modules and tracks the resumed activity. After back is pressed
 * and the queued main-looper work has run, the activity must be finishing.
 */
package com.pelmetix.app

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsBothModulesAndBackFinishesTheActivity() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    val host = (activity.application as MainApplication).reactHost
    assertEquals(setOf("FastCrypto", "PaymentListener"), host.moduleNames)
    assertSame(activity, host.currentActivity)

    activity.onBackPressed()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.isFinishing)
  }
}
