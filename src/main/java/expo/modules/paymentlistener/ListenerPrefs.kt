package expo.modules.paymentlistener

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent state for the background service: the announcement config the app pushed
 * down, and the last block that was scanned per chain.
 */
object ListenerPrefs {
  private const val PREFS = "pelmetix_payment_listener"
  /**
   * Kept in its own file so clear() never resets the voice hint.
   */
  private const val VOICE_PREFS = "pelmetix_voice"
  private const val KEY_CONFIG = "config"
  private const val KEY_CURRENCY = "currency"
  private const val KEY_VOICE_PROMPTED = "bengaliVoicePrompted"

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun config(context: Context): String? = prefs(context).getString(KEY_CONFIG, null)

  fun save(context: Context, json: String) {
    prefs(context).edit().putString(KEY_CONFIG, json).apply()
  }

  /** Forget everything. */
  fun clear(context: Context) {
    // Drops the config, the currency and every "block:" entry.
    prefs(context).edit().clear().apply()
  }

  fun currency(context: Context): String? = prefs(context).getString(KEY_CURRENCY, null)

  fun saveCurrency(context: Context, code: String) {
    // Any code other than exactly "USD" is stored as "BDT".
    prefs(context).edit().putString(KEY_CURRENCY, if (code == "USD") "USD" else "BDT").apply()
  }

  /** Whether the Bengali-voice hint was ever shown. */
  fun voicePrompted(context: Context): Boolean =
    context.getSharedPreferences(VOICE_PREFS, Context.MODE_PRIVATE)
      .getBoolean(KEY_VOICE_PROMPTED, false)

  fun saveVoicePrompted(context: Context) {
    context.getSharedPreferences(VOICE_PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean(KEY_VOICE_PROMPTED, true).apply()
  }

  /** The last scanned block for one chain, or null if nothing has been scanned yet. */
  fun lastBlock(context: Context, chainKey: String): Long? {
    // -1 marks "never scanned", and any negative stored value also reads back as null.
    val v = prefs(context).getLong("block:$chainKey", -1L)
    return if (v >= 0) v else null
  }

  fun saveLastBlock(context: Context, chainKey: String, block: Long) {
    prefs(context).edit().putLong("block:$chainKey", block).apply()
  }
}
