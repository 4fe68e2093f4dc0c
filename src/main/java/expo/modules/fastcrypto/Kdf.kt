/*
 * Derives keys with PBKDF2-HMAC and scrypt, and converts bytes to and from hex. scrypt expands the
 * password with one PBKDF2-SHA256 round into p lanes. It then mixes each lane in place through
 * smix, which drives blockMix and the Salsa20/8 core against a table of n saved states. Last, it
 * runs PBKDF2 again with the mixed bytes as salt. Hmac keys its digests once, so each PBKDF2
 * iteration only clones them.
 */
package expo.modules.fastcrypto

import java.security.MessageDigest

/**
 * PBKDF2 / scrypt built on java.security.MessageDigest with a local HMAC.
 * scrypt: Salsa20/8 core, BlockMix with the Y-reorder, and a single-threaded ROMix.
 */
object Kdf {

    // ── PBKDF2-HMAC ────────────────────────────────────────────────────────────
    fun pbkdf2(password: ByteArray, salt: ByteArray, iterations: Int, keyLen: Int, algo: String): ByteArray {
        // A zero keyLen is allowed and returns an empty array without computing any HMAC.
        require(iterations >= 1 && keyLen >= 0) { "bad pbkdf2 parameters" }
        // Any algo other than exactly "sha256" selects SHA-512, so each output block is 32 or 64
        // bytes.
        val hmac = Hmac(if (algo == "sha256") "SHA-256" else "SHA-512", password)
        val out = ByteArray(keyLen)
        var offset = 0
        var block = 1
        // Each pass yields one hash-sized block. For example, keyLen 40 with SHA-256 takes 32
        // bytes from block 1 and 8 from block 2.
        while (offset < keyLen) {
            // U1 = HMAC(pw, salt || INT_BE(block))
            val saltBlock = salt + ByteArray(4) { i -> (block ushr (8 * (3 - i))).toByte() }
            var u = hmac.mac(saltBlock)
            var t = u.copyOf()
            // T is the XOR of U1 through U_iterations, where each U is the HMAC of the previous
            // one.
            for (i in 1 until iterations) {
                u = hmac.mac(u)
                for (j in t.indices) t[j] = (t[j].toInt() xor u[j].toInt()).toByte()
            }
            val take = minOf(t.size, keyLen - offset)
            System.arraycopy(t, 0, out, offset, take)
            offset += take
            block++
        }
        return out
    }

    // ── scrypt (RFC 7914) ──────────────────────────────────────────────────────
    fun scrypt(password: ByteArray, salt: ByteArray, n: Int, r: Int, p: Int, dkLen: Int): ByteArray {
        // n must be a power of two above one, so that masking with n - 1 in smix always yields an
        // in-range slot.
        require(n > 1 && (n and (n - 1)) == 0) { "N must be a power of two" }
        require(r >= 1 && p >= 1 && dkLen >= 1) { "bad scrypt parameters" }
        val blockSize = 128 * r
        // B holds p consecutive lanes of 128·r bytes. Each lane is rewritten in place by smix, and
        // the whole array then becomes the final salt.
        val B = pbkdf2(password, salt, 1, p * blockSize, "sha256")
        val x = IntArray(32 * r)
        val y = IntArray(32 * r)
        // The scratch arrays are shared by all lanes, because smix reloads x from B and fills
        // every slot of v before reading it. For example, r = 8 and n = 16384 give 4,194,304 ints.
        val v = IntArray(32 * r * n)
        for (i in 0 until p) {
            smix(B, i * blockSize, r, n, x, y, v)
        }
        return pbkdf2(password, B, 1, dkLen, "sha256")
    }

    private fun smix(b: ByteArray, bOffset: Int, r: Int, n: Int, x: IntArray, y: IntArray, v: IntArray) {
        val words = 32 * r
        // X = B (little-endian words)
        for (i in 0 until words) {
            val off = bOffset + i * 4
            x[i] = (b[off].toInt() and 0xff) or
                ((b[off + 1].toInt() and 0xff) shl 8) or
                ((b[off + 2].toInt() and 0xff) shl 16) or
                ((b[off + 3].toInt() and 0xff) shl 24)
        }
        // The first pass saves each successive state of X into slot i of v before mixing it.
        for (i in 0 until n) {
            System.arraycopy(x, 0, v, i * words, words)
            blockMix(x, y, r)
        }
        for (i in 0 until n) {
            // The first word of the last 64-byte sub-block is masked to its low bits, so with n =
            // 1024 the word 0x12345 selects slot 0x345.
            val j = (x[(2 * r - 1) * 16] and (n - 1)) * words
            for (k in 0 until words) x[k] = x[k] xor v[j + k]
            blockMix(x, y, r)
        }
        // B = X (little-endian)
        for (i in 0 until words) {
            val off = bOffset + i * 4
            val w = x[i]
            b[off] = w.toByte()
            b[off + 1] = (w ushr 8).toByte()
            b[off + 2] = (w ushr 16).toByte()
            b[off + 3] = (w ushr 24).toByte()
        }
    }

    private fun blockMix(b: IntArray, y: IntArray, r: Int) {
        val x = IntArray(16)
        // The running 16-word state starts from the last sub-block of the input, and each
        // sub-block is XORed into it before Salsa20/8.
        System.arraycopy(b, (2 * r - 1) * 16, x, 0, 16)
        for (i in 0 until 2 * r) {
            for (k in 0 until 16) x[k] = x[k] xor b[i * 16 + k]
            salsa208(x)
            // Even i go to the first half and odd i to the second, so with r = 2 the outputs of i
            // = 0,1,2,3 land in slots 0,2,1,3. Copying back only at the end keeps the input
            // readable throughout.
            System.arraycopy(x, 0, y, (if (i % 2 == 0) i / 2 else i / 2 + r) * 16, 16)
        }
        System.arraycopy(y, 0, b, 0, 32 * r)
    }

    private infix fun Int.rotl(s: Int) = Integer.rotateLeft(this, s)

    /** Salsa20/8 core over a 16-word block, in place (4 double rounds). */
    private fun salsa208(b: IntArray) {
        // The rounds run on a copy, so the original words remain for the final wrapping addition.
        val x = b.copyOf()
        repeat(4) {
            // column round
            x[4] = x[4] xor ((x[0] + x[12]) rotl 7);  x[8] = x[8] xor ((x[4] + x[0]) rotl 9)
            x[12] = x[12] xor ((x[8] + x[4]) rotl 13); x[0] = x[0] xor ((x[12] + x[8]) rotl 18)
            x[9] = x[9] xor ((x[5] + x[1]) rotl 7);   x[13] = x[13] xor ((x[9] + x[5]) rotl 9)
            x[1] = x[1] xor ((x[13] + x[9]) rotl 13);  x[5] = x[5] xor ((x[1] + x[13]) rotl 18)
            x[14] = x[14] xor ((x[10] + x[6]) rotl 7); x[2] = x[2] xor ((x[14] + x[10]) rotl 9)
            x[6] = x[6] xor ((x[2] + x[14]) rotl 13);  x[10] = x[10] xor ((x[6] + x[2]) rotl 18)
            x[3] = x[3] xor ((x[15] + x[11]) rotl 7);  x[7] = x[7] xor ((x[3] + x[15]) rotl 9)
            x[11] = x[11] xor ((x[7] + x[3]) rotl 13); x[15] = x[15] xor ((x[11] + x[7]) rotl 18)
            // row round
            x[1] = x[1] xor ((x[0] + x[3]) rotl 7);    x[2] = x[2] xor ((x[1] + x[0]) rotl 9)
            x[3] = x[3] xor ((x[2] + x[1]) rotl 13);   x[0] = x[0] xor ((x[3] + x[2]) rotl 18)
            x[6] = x[6] xor ((x[5] + x[4]) rotl 7);    x[7] = x[7] xor ((x[6] + x[5]) rotl 9)
            x[4] = x[4] xor ((x[7] + x[6]) rotl 13);   x[5] = x[5] xor ((x[4] + x[7]) rotl 18)
            x[11] = x[11] xor ((x[10] + x[9]) rotl 7); x[8] = x[8] xor ((x[11] + x[10]) rotl 9)
            x[9] = x[9] xor ((x[8] + x[11]) rotl 13);  x[10] = x[10] xor ((x[9] + x[8]) rotl 18)
            x[12] = x[12] xor ((x[15] + x[14]) rotl 7); x[13] = x[13] xor ((x[12] + x[15]) rotl 9)
            x[14] = x[14] xor ((x[13] + x[12]) rotl 13); x[15] = x[15] xor ((x[14] + x[13]) rotl 18)
        }
        for (i in 0 until 16) b[i] += x[i]
    }

    // ── helpers ────────────────────────────────────────────────────────────────
    fun fromHex(hex: String): ByteArray {
        // An optional lowercase 0x prefix is dropped. An odd digit count is rejected, and a
        // non-hex pair throws from toInt.
        val h = hex.removePrefix("0x")
        require(h.length % 2 == 0) { "odd hex length" }
        return ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val x = b.toInt() and 0xff
            sb.append("0123456789abcdef"[x ushr 4]).append("0123456789abcdef"[x and 0xf])
        }
        return sb.toString()
    }

    /** Minimal HMAC over a digest, reusing digests pre-fed with the key pads in the PBKDF2 loop. */
    private class Hmac(algo: String, key: ByteArray) {
        private val inner: MessageDigest
        private val outer: MessageDigest
        private val blockSize = if (algo == "SHA-512") 128 else 64
        init {
            var k = key
            // Keys longer than the digest block are hashed first. Shorter ones are zero-padded to
            // the block by the pad builders below.
            if (k.size > blockSize) k = MessageDigest.getInstance(algo).digest(k)
            val ipad = ByteArray(blockSize) { i -> ((if (i < k.size) k[i].toInt() else 0) xor 0x36).toByte() }
            val opad = ByteArray(blockSize) { i -> ((if (i < k.size) k[i].toInt() else 0) xor 0x5c).toByte() }
            inner = MessageDigest.getInstance(algo); inner.update(ipad)
            outer = MessageDigest.getInstance(algo); outer.update(opad)
        }
        fun mac(data: ByteArray): ByteArray {
            // Cloning leaves the pre-fed states untouched, so mac can be called repeatedly with
            // the same key.
            val i = inner.clone() as MessageDigest
            val o = outer.clone() as MessageDigest
            return o.digest(i.digest(data))
        }
    }
}
