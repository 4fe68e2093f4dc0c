/*
 * Registers two key-derivation calls for JavaScript under the name "FastCrypto". Each call passes
 * its password and salt strings through Kdf.fromHex, runs the matching Kdf routine and returns
 * Kdf.toHex of the key; pbkdf2 returns synchronously.
 */
package expo.modules.fastcrypto

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class FastCryptoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("FastCrypto")

    Function("pbkdf2") { password: String, salt: String, iterations: Int, keyLengthBytes: Int, digestName: String ->
      Kdf.toHex(
        Kdf.pbkdf2(
          Kdf.fromHex(password),
          Kdf.fromHex(salt),
          iterations,
          keyLengthBytes,
          digestName,
        )
      )
    }

    // Registered as AsyncFunction, so JavaScript receives a promise and is not blocked while
    // scrypt runs.
    AsyncFunction("scrypt") { password: String, salt: String, N: Int, r: Int, p: Int, keyLengthBytes: Int ->
      Kdf.toHex(
        Kdf.scrypt(
          Kdf.fromHex(password),
          Kdf.fromHex(salt),
          N,
          r,
          p,
          keyLengthBytes,
        )
      )
    }
  }
}
