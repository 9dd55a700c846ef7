/*
 * Provides random-password, hashing and symmetric-encryption helpers. Passwords start as a
 * SecureRandom string over a 46-symbol alphabet, which is then hashed with toSha256 and
 * hex-encoded. HMAC-SHA256 and MD5 both yield lowercase hex digests. The AES helpers derive their
 * key from the toSha256 bytes of any passphrase and exchange ciphertext as Base64. Errors are
 * absorbed: HMAC and AES return empty strings, while MD5 returns a Result.Failure.
 */
package com.ixtefen.sdk.android.utils

import android.util.Base64
import androidx.annotation.NonNull
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.toSha256
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object SecurityUtils {

    private const val HMAC_SHA256 = "HmacSHA256"

    /**
     * The alphabet is rebuilt on every call: 10 digits, 26 lowercase letters and 10 punctuation
     * marks make 46 symbols.
     */
    @NonNull
    private fun createStringSymbols(): CharArray {
        val sb = StringBuilder()
        for (char in '0'..'9') {
            sb.append(char)
        }

        for (char in 'a'..'z') {
            sb.append(char)
        }

        for (i in 0..9) {
            sb.append("!@#\$%^&*()"[i])
        }
        return sb.toString().toCharArray()
    }

    private fun generateRandomString(length: Int = 64): String {
        val array = CharArray(length)
        val random = SecureRandom()
        val symbols = createStringSymbols()
        for (i in array.indices) {
            // nextInt is uniform over 0..45, so every symbol is equally likely; 64 characters
            // carry about 64 × log2(46) ≈ 353 bits.
            val index = random.nextInt(symbols.size)
            array[i] = symbols[index]
        }
        return String(array)
    }

    fun generate64charPassword(): String {
        // The random string is only hash input; the returned password is the hex form of the
        // digest, so it holds only hex digits.
        val signatureBytes = generateRandomString().toSha256()
        return HexUtils.toHexBinary(signatureBytes)
    }

    @NonNull
    fun hmacSha256Digest(key: String, message: String): String {
        return try {
            val signingKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), HMAC_SHA256)
            val mac = Mac.getInstance(HMAC_SHA256)
            mac.init(signingKey)
            val digest = mac.doFinal(message.toByteArray(Charsets.UTF_8))
            val result = StringBuilder()
            for (b in digest) {
                // Masking turns a negative byte such as -1 into 255, so toHexString gives "ff" and
                // not "ffffffff".
                val value = b.toInt() and 0xff
                val hex = Integer.toHexString(value)
                // Values below 16 give one digit (10 gives "a"), so a leading zero keeps every
                // byte at two characters.
                if (hex.length == 1) {
                    result.append('0')
                }
                result.append(hex)
            }
            result.toString()
        } catch (e: Exception) {
            // Any exception, such as SecretKeySpec rejecting an empty key, is logged, and an empty
            // string is returned.
            Logger.w(e, false)
            ""
        }
    }

    /**
     * Computes the MD5 hex digest of [content].
     * @return the digest, or a failure with [CommonError.MD5_ERROR].
     */
    fun md5(content: String): Result<String> {
        val md5Result = runCatching {
            val messageDigest = MessageDigest.getInstance("MD5")
            // Kotlin's toByteArray without arguments encodes as UTF-8.
            val digest = messageDigest.digest(content.toByteArray())
            val hexString = StringBuilder()
            digest.forEach {
                val unsignedByte = 0xFF and it.toInt()
                // OR-ing 0x100 forces three hex digits (0x0a gives "10a"), and substring(1, 3)
                // keeps "0a", which zero-pads by another route.
                val hex = Integer.toHexString(0x100 or unsignedByte)
                hexString.append(hex.substring(1, 3))
            }
            hexString.toString()
        }.getOrNull()
        // A thrown exception (null) and an empty string both map to MD5_ERROR.
        return if (md5Result.isNullOrEmpty()) {
            Result.Failure(CommonError.MD5_ERROR)
        } else {
            Result.Success(md5Result)
        }
    }

    private fun createAESCipher(encryptMode: Int, anySecretKey: String): Cipher {
        val secretKeyBytes = anySecretKey.toSha256()
        val secretKeySpec = SecretKeySpec(secretKeyBytes, "AES")
        // ECB with PKCS5 padding uses no IV, so decryptAES can rebuild a matching cipher from the
        // passphrase alone.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(encryptMode, secretKeySpec)
        return cipher
    }

    fun encryptAES(plainText: String, secretKey: String) = runCatching {
        val cipher = createAESCipher(Cipher.ENCRYPT_MODE, secretKey)
        val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // Base64.DEFAULT wraps lines and adds a trailing newline; decoding with DEFAULT accepts
        // that output.
        Base64.encodeToString(cipherText, Base64.DEFAULT)
    }.getOrDefault("")

    /**
     * A wrong passphrase, bad padding or malformed Base64 throws and yields "", which is also what
     * decrypting an encrypted empty string gives.
     */
    fun decryptAES(cipherText: String, secretKey: String) = runCatching {
        val secretKeyCipher = createAESCipher(Cipher.DECRYPT_MODE, secretKey)
        val cipherTextByteArray = Base64.decode(cipherText, Base64.DEFAULT)
        val plainText = secretKeyCipher.doFinal(cipherTextByteArray)
        String(plainText, Charsets.UTF_8)
    }.getOrDefault("")
}
