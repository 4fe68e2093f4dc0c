// Stand-in for React Native's default entry points (stubs/host): the new architecture's settings
// and the default activity delegate.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /** Fabric renders the screens in the new architecture. */
  val fabricEnabled: Boolean = true
}

/**
 * fabricEnabled is only stored; React Native's delegate uses it to choose Fabric rendering.
 */
open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
