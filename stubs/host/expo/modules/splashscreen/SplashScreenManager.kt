// Stand-in for expo-splash-screen (stubs/host): the splash is the activity's manifest theme, and
// there is no first JavaScript frame here to hide it on, so registering keeps it.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
