// Stand-in for the Expo Modules API's AppContext (stubs/host).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost

class AppContext(val reactContext: Context?, internal val host: ReactHost) {
  val currentActivity: Activity?
    get() = host.currentActivity
}
