/*
 * Runs in the foreground while payments are watched. onStartCommand takes a config from the intent
 * or, on a sticky restart, from ListenerPrefs, saves it, and either starts a PaymentWatcher or
 * hands the config to the one already running. The watcher calls back onStatus and onPayment, and
 * both publish through the companion's events hook and fields. Each payment also gets its own
 * notification. Its phrase is spoken on the main thread by a TextToSpeech engine that is created
 * for the first phrase; phrases wait in unspoken until the engine reports its init result.
 */
package expo.modules.paymentlistener

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Foreground service that keeps a PaymentWatcher running and announces each payment it reports:
 * an onPayment event to JS, a notification and, with voiceEnabled, the spoken phrase.
 *
 * PaymentListenerModule starts it with the "config" extra. It is sticky: when the system restarts
 * it without an intent, it resumes from the saved config, and the watcher from the saved cursor.
 */
class PaymentListenerService : Service(), PaymentWatcher.Listener {
  private val main = Handler(Looper.getMainLooper())
  /**
   * Written in onStartCommand and read in onPayment and voiceMissing, which may run on the
   * watcher's thread, so the field is volatile.
   */
  @Volatile private var config: ListenerConfig? = null
  private var watcher: PaymentWatcher? = null

  // speech (main thread only): phrases wait in unspoken until the engine is ready
  private var tts: TextToSpeech? = null
  private var ttsReady = false
  private val unspoken = mutableListOf<Phrase>()

  private val notifications: NotificationManager
    get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // An intent's config wins. A restart with a null intent falls back to the JSON that the last
    // good start saved.
    val json = intent?.getStringExtra("config") ?: ListenerPrefs.config(this)
    val next = try {
      json?.let { ListenerConfig.parse(it) }
    } catch (_: Exception) {
      null
    }
    // A missing or unparsable config stops the service and asks not to be restarted. Nothing is
    // saved, so the config stored before stays as it was.
    if (json == null || next == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // The config is saved before it is used, so a later sticky restart with no intent resumes with
    // the same settings.
    ListenerPrefs.save(this, json)
    config = next
    startForeground(SERVICE_NOTIFICATION, notification(next.serviceTitle, next.serviceText).setOngoing(true).build())
    running = true
    // A later start hands the new config to the running watcher.
    val current = watcher
    // Only one watcher exists per service instance: a repeated start updates it instead of
    // starting a second one on the same addresses.
    if (current != null) current.update(next) else PaymentWatcher(this, next, this).also { watcher = it }.start()
    return START_STICKY
  }

  /**
   * The watcher is stopped before the engine is shut down and running is cleared. The fields are
   * set to null so that a new start on a reused instance builds them again.
   */
  override fun onDestroy() {
    watcher?.stop()
    watcher = null
    tts?.shutdown()
    tts = null
    running = false
    super.onDestroy()
  }

  override fun onStatus(status: String) {
    // Kept in the companion as well as sent, so the last status can still be read when no JS
    // listener is set.
    PaymentListenerService.status = status
    events?.invoke("onStatus", mapOf("status" to status))
  }

  override fun onPayment(payment: PaymentWatcher.Payment) {
    val c = config ?: return
    events?.invoke(
      "onPayment",
      mapOf(
        "hash" to payment.hash,
        "chainKey" to payment.chainKey,
        "blockNumber" to payment.blockNumber,
        "money" to payment.money,
        "phrase" to payment.phrase?.text,
        "unlisted" to payment.unlisted,
      ),
    )
    // Unlisted payments are checked first, so they never show money even if some is given. For a
    // priced payment, {money} in paymentBody is replaced, for example with "$3.00". With no money,
    // the fixed unpriced text is used.
    val body = when {
      payment.unlisted -> c.unlistedBody
      payment.money != null -> c.paymentBody.replace("{money}", payment.money)
      else -> c.paymentUnpriced
    }
    // The id comes from the hash, so each payment keeps its own notification, and the same hash
    // reported again replaces its earlier notification.
    notify(payment.hash.hashCode(), notification(if (payment.unlisted) c.unlistedTitle else c.paymentTitle, body))
    val phrase = payment.phrase
    // Speech state is touched only on the main thread, so this callback posts the phrase there
    // instead of speaking from its own thread.
    if (c.voiceEnabled && phrase != null) main.post { speak(phrase) }
  }

  private fun speak(phrase: Phrase) {
    val engine = tts
    // While there is no engine, or it has not reported ready, the phrase is queued. Only the first
    // queued phrase creates an engine; later ones just wait for its init callback.
    if (engine == null || !ttsReady) {
      unspoken.add(phrase)
      if (engine == null) tts = TextToSpeech(this) { status -> onSpeechReady(status == TextToSpeech.SUCCESS) }
      return
    }
    // The language is set again before each phrase because phrases may differ in language.
    // QUEUE_ADD keeps them in order, and the text doubles as the utterance id.
    val language = engine.setLanguage(Locale.forLanguageTag(phrase.language))
    if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
      // The phrase is dropped here and not queued; only the install hint is shown.
      voiceMissing()
    } else {
      engine.speak(phrase.text, TextToSpeech.QUEUE_ADD, null, phrase.text)
    }
  }

  private fun onSpeechReady(ready: Boolean) {
    ttsReady = ready
    // The queue is copied and cleared before replay, so the phrases are spoken once each and not
    // left waiting.
    val waiting = unspoken.toList()
    unspoken.clear()
    if (ready) {
      waiting.forEach(::speak)
    } else {
      // no engine: the next phrase tries again
      tts?.shutdown()
      // On failure the queued phrases are dropped and the engine is cleared, so the next phrase
      // creates a new engine.
      tts = null
    }
  }

  /** Shown once ever; its tap opens the TTS data installer. */
  private fun voiceMissing() {
    val c = config ?: return
    // The prompt flag is persisted, so the hint survives restarts and cancelled notifications: it
    // appears at most once per install.
    if (ListenerPrefs.voicePrompted(this)) return
    ListenerPrefs.saveVoicePrompted(this)
    val install = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    notify(
      VOICE_NOTIFICATION,
      notification(c.voiceMissingTitle, c.voiceMissingBody)
        .setContentIntent(PendingIntent.getActivity(this, 0, install, PendingIntent.FLAG_IMMUTABLE)),
    )
  }

  private fun notify(id: Int, builder: Notification.Builder) {
    // Auto-cancel removes the notification when tapped. The ongoing foreground notification is
    // built without this helper.
    notifications.notify(id, builder.setAutoCancel(true).build())
  }

  private fun notification(title: String, text: String): Notification.Builder {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android O every notification needs a channel. Creating a channel that already exists
      // only updates its name, so it is done before each build.
      notifications.createNotificationChannel(
        NotificationChannel(CHANNEL, applicationInfo.loadLabel(packageManager), NotificationManager.IMPORTANCE_DEFAULT),
      )
      Notification.Builder(this, CHANNEL)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    // The icon and its colour are the app's resources.
    return builder
      .setSmallIcon(resources.getIdentifier("notification_icon", "drawable", packageName))
      .setColor(getColor(resources.getIdentifier("notification_icon_color", "color", packageName)))
      .setContentTitle(title)
      .setContentText(text)
  }

  companion object {
    /** Set by PaymentListenerModule while it exists: an event's name and body, sent on to JS. */
    @Volatile var events: ((String, Map<String, Any?>) -> Unit)? = null

    /**
     * True from the first good start until onDestroy. A start with a bad config leaves it false.
     */
    @Volatile var running = false
      private set

    /** The watcher's last status. */
    @Volatile var status = "off"
      private set

    private const val CHANNEL = "payments"
    /**
     * The service notification and the voice hint use fixed ids, so each replaces its own earlier
     * copy.
     */
    private const val SERVICE_NOTIFICATION = 1
    private const val VOICE_NOTIFICATION = 2
  }
}
