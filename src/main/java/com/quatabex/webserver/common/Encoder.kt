/*
 * Hashes a seed, the input text and a fixed salt with MD5 and returns a prefix of the hex digest.
 * Each instance keeps its own seed, so two Encoders built with different seeds give unrelated
 * results for the same input. Both encode overloads catch any failure, log it and return null,
 * leaving callers to handle null.
 */
package com.quatabex.webserver.common

import android.util.Log
import com.quabenex.extension.toHexString
import com.quabenex.framework.ExceptionTracer
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class Encoder {
    private var seed: String = "2020-12-14"
    private val salt: String = "SALT_PLACEHOLDER"

    constructor()

    constructor(seed: String) {
        this.seed = seed
    }

    fun encode(account: String, password: String): String? {
        // Create Token
        return try {
            // The order seed, account, salt, password is part of the token; reordering the pieces
            // changes every result.
            val token = "$seed$account$salt$password"
            digest(token, 0, fieldSum)
        } catch (ex: Exception) {
            Log.e(javaClass.simpleName, ExceptionTracer.getErrorMessage(this, ex))
            null
        }
    }

    fun encode(token: String): String? {
        // Create Token
        return try {
            // Shares the default seed only with instances built by the no-argument constructor.
            digest(seed + token + salt, 0, fieldSum)
        } catch (ex: Exception) {
            Log.e(javaClass.simpleName, ExceptionTracer.getErrorMessage(this, ex))
            null
        }
    }

    @Throws(NoSuchAlgorithmException::class, UnsupportedEncodingException::class)
    fun digest(text: String, start: Int, length: Int): String {
        val md: MessageDigest = MessageDigest.getInstance("MD5")
        val bytes = text.toByteArray(Charset.forName("UTF8"))
        md.update(bytes)
        val data = md.digest()
        val hex = data.toHexString()
        // The second argument is an end index, not a length, so start 0 with fieldSum 16 yields
        // the first 16 hex characters, while a nonzero start would yield fewer.
        return hex.substring(start, length)
    }

    companion object {
        // Settings
        private const val fieldSum: Int = 16

    }

}
