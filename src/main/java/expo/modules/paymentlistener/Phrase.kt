package expo.modules.paymentlistener

/** A sentence to speak, and the BCP 47 tag of its language. */
data class Phrase(val text: String, val language: String)
