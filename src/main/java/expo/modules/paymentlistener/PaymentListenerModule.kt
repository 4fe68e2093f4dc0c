package expo.modules.paymentlistener

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo Modules API module exposing PaymentListenerService to JS.
 *
 * JS contract:
 *   start(configJson: string): boolean
 *   stop(): boolean
 *   isRunning(): boolean
 *   status()
 *   claim(key: string): boolean
 *   release(key: string): boolean
 *   events: onStatus, onPayment
 *
 * Events raised by the service reach JS through PaymentListenerService.events,
 * which is set while the module exists.
 */
class PaymentListenerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PaymentListener")
    Events("onStatus", "onPayment")

    OnCreate {
      // Service events reach JS only while this module exists. OnDestroy clears the callback so
      // events do not reach a destroyed module.
      PaymentListenerService.events = { name, body -> sendEvent(name, body) }
    }
    OnDestroy {
      PaymentListenerService.events = null
    }

    Function("start") { configJson: String ->
      val ctx = context ?: return@Function false
      try {
        // Parsing first rejects a malformed config: the exception makes start return false and the
        // service is never started.
        ListenerConfig.parse(configJson)
        val intent = Intent(ctx, PaymentListenerService::class.java)
          .putExtra("config", configJson)
        // From Android O on, the service must call startForeground shortly after this or the
        // system stops it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
          ctx.startForegroundService(intent)
        } else {
          ctx.startService(intent)
        }
        true
      } catch (_: Exception) {
        false
      }
    }

    Function("stop") {
      val ctx = context ?: return@Function false
      // The saved prefs are cleared before stopService, so they are gone even if stopping throws.
      ListenerPrefs.clear(ctx)
      try {
        // stopService returns false when no service was running, so stop() reports false in that
        // case too.
        ctx.stopService(Intent(ctx, PaymentListenerService::class.java))
      } catch (_: Exception) {
        false
      }
    }

    Function("isRunning") {
      PaymentListenerService.running
    }

    Function("status") {
      PaymentListenerService.status
    }

    Function("claim") { key: String ->
      val ctx = context ?: return@Function false
      PaymentClaims.claim(ctx, key)
    }

    Function("release") { key: String ->
      val ctx = context ?: return@Function false
      PaymentClaims.release(ctx, key)
      // Release always reports true. Only the claim result reaches JS.
      true
    }

    // Reliability helpers: these send the user to the matching Settings screen.

    Function("isIgnoringBatteryOptimizations") {
      val ctx = context ?: return@Function false
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    // Opens the most specific battery screen available and reports which one
    // was shown: "battery", "appInfo" or "list"; null if none could be opened.
    Function("openBatteryUsageSettings") {
      val ctx = context ?: return@Function null
      val pkgUri = Uri.parse("package:${ctx.packageName}")

      // On Android S and later, the battery detail screen is tried first, then App info. Older
      // versions go straight to the optimization list.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
        launch(Intent(ACTION_APP_BATTERY_USAGE, pkgUri))
      ) return@Function "battery"

      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
        launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri))
      ) return@Function "appInfo"

      if (launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))
        return@Function "list"

      // Last resort: the App info page.
      if (launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri)))
        return@Function "appInfo"

      null
    }

    // Opens the battery optimization list.
    Function("openBatterySettings") {
      launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    // Saves the currency used for spoken announcements.
    Function("setAnnouncementCurrency") { currency: String ->
      val ctx = context ?: return@Function false
      ListenerPrefs.saveCurrency(ctx, currency)
      true
    }

    // Opens the TTS data installer, falling back to the TTS settings screen.
    Function("openVoiceInstall") {
      // Because of the short-circuit, TTS settings opens only when the installer cannot be
      // launched.
      launch(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)) || launch(Intent(ACTION_TTS_SETTINGS))
    }

    // Opens this app's App info page.
    Function("openAppSettings") {
      val ctx = context ?: return@Function false
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        .setData(Uri.parse("package:${ctx.packageName}"))
      launch(intent)
    }
  }

  private val context: Context?
    get() = appContext.reactContext

  // Starts the intent from the current activity, or from the React context as a new task.
  private fun launch(intent: Intent): Boolean {
    val activity = appContext.currentActivity
    try {
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        val ctx = context ?: return false
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      return true
    } catch (_: Exception) {
      return false
    }
  }

  private companion object {
    const val ACTION_APP_BATTERY_USAGE =
      "android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL"

    const val ACTION_TTS_SETTINGS = "com.android.settings.TTS_SETTINGS"
  }
}
