// Stand-in for React Native's application side (stubs/host): ReactApplication, ReactPackage,
// ReactNativeApplicationEntryPoint and the ReactHost that runs the app's native modules. No
// JavaScript engine runs here; a caller playing the JavaScript side calls module functions through
// the host and receives the events that the modules send.
package com.facebook.react

import android.app.Activity
import android.content.Context
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.util.concurrent.CompletableFuture

interface ReactApplication {
  val reactHost: ReactHost
}

/** A package that autolinking lists in PackageList. */
interface ReactPackage

object ReactNativeApplicationEntryPoint {
  /** Whether React Native was loaded; there is no native library to load here. */
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}

/**
 * React Native's ReactHost is an interface whose start returns a task; here it is a class whose
 * start runs to completion before returning.
 */
class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  private val modules = LinkedHashMap<String, ModuleDefinitionBuilder>()

  /** The resumed activity, or null while none is. */
  @Volatile var currentActivity: Activity? = null
    private set

  /** The JavaScript side's listener for module events: event name and body. */
  @Volatile var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

  /** The names of the modules that the host created. */
  val moduleNames: Set<String> get() = modules.keys

  /** Creates each module that the packages list, once, and runs its OnCreate. */
  @Synchronized
  fun start() {
    if (modules.isNotEmpty()) return
    check(ReactNativeApplicationEntryPoint.loaded) { "React Native is not loaded" }
    // Packages other than ExpoModulesPackage are skipped, unlike React Native, which builds native
    // modules from every ReactPackage.
    for (type in packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }) {
      val module: Module = type.getDeclaredConstructor().newInstance()
      module.appContext = AppContext(context, this)
      val definition = module.definition()
      modules[definition.name] = definition
      definition.onCreate?.invoke()
    }
  }

  /** Runs each module's OnDestroy and forgets the modules. */
  @Synchronized
  fun destroy() {
    modules.values.forEach { it.onDestroy?.invoke() }
    modules.clear()
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  fun onHostPause(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }

  /**
   * Calls a module function as JavaScript would. A Function answers at once; an AsyncFunction runs
   * off the caller's thread and answers with a future, the promise's stand-in.
   */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val f = modules.getValue(module).functions.getValue(function)
    return if (f.async) CompletableFuture.supplyAsync { f.body(args.toList()) } else f.body(args.toList())
  }
}
