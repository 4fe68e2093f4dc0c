/*
 * Calls FastCrypto through the started React host, as JS would, and compares the results with
 * fixed test vectors. pbkdf2 answers directly. scrypt answers with a Future, so its result and its
 * errors arrive through get().
 */
package expo.modules.fastcrypto

import com.pelmetix.app.MainApplication
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** FastCrypto as JS calls it through the host, against published test vectors. */
@RunWith(RobolectricTestRunner::class)
class FastCryptoTest {
  /**
   * JUnit makes a new instance per test, so each test works against a freshly started host.
   */
  private val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.apply { start() }

  // JS numbers arrive as doubles.
  private fun call(function: String, vararg args: Any?) = host.call("FastCrypto", function, *args)

  /**
   * Inputs cross to the module as text, built here from each string's bytes.
   */
  private fun hex(text: String) = Kdf.toHex(text.toByteArray())

  @Test
  fun pbkdf2MatchesSha256AndSha512Vectors() {
    // 40 bytes take all of SHA-256's first block and 8 bytes of its second.
    assertEquals(
      "348c89dbcbd32b2f32d814b8116e84cf2b17347ebc1800181c4e2a1fb8dd53e1c635518c7dac47e9",
      call("pbkdf2", hex("passwordPASSWORDpassword"), hex("saltSALTsaltSALTsaltSALTsaltSALTsalt"), 4096.0, 40.0, "sha256"),
    )
    // 64 bytes are exactly one SHA-512 block, and only 2 iterations are run.
    assertEquals(
      "e1d9c16aa681708a45f5c7c4e215ceb66e011a2e9f0040713f18aefdb866d53cf76cab2868a39b9f7840edce4fef5a82be67335c77a6068e04112754f27ccf4e",
      call("pbkdf2", hex("password"), hex("salt"), 2.0, 64.0, "sha512"),
    )
  }

  @Test
  fun scryptAnswersWithAPromiseOfTheRfc7914Vector() {
    // Parameters N 1024, r 8, p 16 and 64 output bytes; the call returns at once and get() waits
    // for the derived key.
    val promise = call("scrypt", hex("password"), hex("NaCl"), 1024.0, 8.0, 16.0, 64.0) as Future<*>
    assertEquals(
      "fdbabe1c9d3472007856e7190d01e9fe7c6ad7cbc8237830e77376634b3731622eaf30d92e22a3886ff109279d9830dac727afb94a83ee6d8360cbdfa2cc0640",
      promise.get(),
    )
  }

  @Test
  fun badHexAndBadScryptParametersAreRejected() {
    // Non-hex digits fail in parsing. "abc" has valid digits but an odd count, so it is rejected
    // as a bad argument.
    assertThrows(NumberFormatException::class.java) { call("pbkdf2", "0xzz", "00", 1.0, 32.0, "sha256") }
    assertThrows(IllegalArgumentException::class.java) { call("pbkdf2", "abc", "00", 1.0, 32.0, "sha256") }
    // N 1000 is not a power of two, so scrypt rejects it. The error comes out of get(), wrapped in
    // ExecutionException.
    val rejected = assertThrows(ExecutionException::class.java) {
      (call("scrypt", "00", "00", 1000.0, 1.0, 1.0, 32.0) as Future<*>).get()
    }
    assertTrue(rejected.cause is IllegalArgumentException)
  }
}
