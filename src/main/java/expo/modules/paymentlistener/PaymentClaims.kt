/*
 * Holds at most one claim per key in a private preferences file: claim succeeds only while the key
 * is absent and records it, and release removes it. Both are synchronized on the object, so two
 * callers in this process cannot both win a key. Claims also outlive service stops.
 */
package expo.modules.paymentlistener

import android.content.Context
import android.content.SharedPreferences

/**
 * One claim per payment, shared by the JS side and the service, so a payment is handled once.
 * Kept in its own file so ListenerPrefs.clear() leaves the claims.
 */
object PaymentClaims {
  private const val PREFS = "pelmetix_payment_claims"

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** True for the first caller of a key; false while the key is held. */
  @Synchronized
  fun claim(context: Context, key: String): Boolean {
    val prefs = prefs(context)
    if (prefs.contains(key)) return false
    prefs.edit().putBoolean(key, true).apply()
    return true
  }

  @Synchronized
  fun release(context: Context, key: String) {
    prefs(context).edit().remove(key).apply()
  }
}
