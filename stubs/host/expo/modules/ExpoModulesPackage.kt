// Stand-in for Expo's application side (stubs/host): the package that carries the Expo modules,
// the React host factory, the activity delegate wrapper and the application lifecycle dispatcher.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

/** The Expo modules that autolinking found, in the order that the host creates them. */
class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}

/** Hands the activity's lifecycle to the wrapped delegate. */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()
}

/** Tells Expo's application lifecycle listeners; none of the app's packages brings one. */
object ApplicationLifecycleDispatcher {
  /**
   * Both bodies are empty, unlike Expo's dispatcher, which forwards each call to the packages'
   * application lifecycle listeners.
   */
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
