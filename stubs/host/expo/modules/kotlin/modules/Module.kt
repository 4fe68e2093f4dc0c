// Stand-in for the Expo Modules API (stubs/host): Module and the ModuleDefinition DSL, with the
// members that the app's modules use. Arguments arrive as JavaScript values: numbers become the
// declared Kotlin number type.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.host.eventListener?.invoke(name, body)
  }
}

class ModuleFunction(val async: Boolean, val body: (List<Any?>) -> Any?)

class ModuleDefinitionBuilder {
  var name = ""
    private set
  var onCreate: (() -> Unit)? = null
    private set
  var onDestroy: (() -> Unit)? = null
    private set
  val functions = LinkedHashMap<String, ModuleFunction>()

  fun Name(name: String) {
    this.name = name
  }

  /** The events that the module sends; the host delivers any event, so nothing is kept. */
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun Function(name: String, body: () -> Any?) = add(name, false) { body() }

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false) { body(arg(it[0])) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(name, false) { body(arg(it[0]), arg(it[1]), arg(it[2]), arg(it[3]), arg(it[4])) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = add(name, true) { body(arg(it[0]), arg(it[1]), arg(it[2]), arg(it[3]), arg(it[4]), arg(it[5])) }

  @PublishedApi
  internal fun add(name: String, async: Boolean, body: (List<Any?>) -> Any?) {
    functions[name] = ModuleFunction(async, body)
  }

  /**
   * Only Int is converted from any Number; other types are cast as they arrive, so a Double for a
   * Long parameter throws ClassCastException, unlike Expo, which converts JavaScript numbers to
   * the declared type.
   */
  @PublishedApi
  internal inline fun <reified T> arg(value: Any?): T =
    (if (T::class == Int::class) (value as Number).toInt() else value) as T
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionBuilder =
  ModuleDefinitionBuilder().apply(block)
