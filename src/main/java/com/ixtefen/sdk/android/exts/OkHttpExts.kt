/*
 * Connects Retrofit and OkHttp objects to the SDK's error model and request-parameter handling.
 * The unwrap overloads return a Retrofit response body or throw a CommonError-based error. HTTP
 * 429 and 503 map to REQUEST_EXCEEDS_LIMIT, and other failures or empty bodies map to
 * SERVER_ERROR. The Request helpers read a body into a string, split it into parameters and join
 * those sorted by key. The rest clean header values, detect JSON media types and wrap strings as
 * plain-text bodies.
 */
package com.ixtefen.sdk.android.exts

import android.net.Uri
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import java.io.InputStreamReader
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.http.HttpMethod
import okio.Buffer
import retrofit2.Response

/**
 * Identity transform with no fallback, so a successful response with a null body still throws
 * SERVER_ERROR.
 */
@Throws(MSDKError::class)
fun <T> Response<T>.unwrap(): T {
    return unwrap({ it }, null)
}

@Throws(MSDKError::class)
fun <T, R> Response<T>.unwrap(transform: (T) -> R?): R {
    if (isSuccessful) {
        // A transform that returns null is treated the same as a missing body.
        return body()?.let(transform)
            ?: throw CommonError.SERVER_ERROR.withCauseMessage("Response body is null")
    }
    val code = code()
    // Rate limiting is checked before the generic branch, so 429 and 503 never surface as
    // SERVER_ERROR.
    if (isRateLimiting()) {
        throw CommonError.REQUEST_EXCEEDS_LIMIT.withCauseMessage("HTTP code:$code")
    }
    val message = "HTTP code:$code, message:${message()}"
    throw CommonError.SERVER_ERROR.withCauseMessage(message)
}

@Throws(MSDKError::class)
fun <T, R> Response<T>.unwrap(transform: (T) -> R?, exceptionTransform: (() -> R)?): R {
    if (isSuccessful) {
        // When the body or the transformed value is null, exceptionTransform supplies a fallback
        // value; only when no fallback is given, or it yields null, does SERVER_ERROR follow.
        return body()?.let(transform) ?: exceptionTransform?.invoke()
            ?: throw CommonError.SERVER_ERROR.withCauseMessage("Response body is null")
    }
    val code = code()
    if (isRateLimiting()) {
        throw CommonError.REQUEST_EXCEEDS_LIMIT.withCauseMessage("HTTP code:$code")
    }
    val message = "HTTP code:$code, message:${message()}"
    throw CommonError.SERVER_ERROR.withCauseMessage(message)
}

/**
 * Retrofit的response是否出现了服务器限流
 */
fun Response<*>.isRateLimiting(): Boolean {
    val code = code()
    return code == 503 || code == 429
}

/**
 * Returns null when the response or its body is absent; otherwise the reader decodes with the
 * Content-Type charset, falling back to UTF-8.
 */
fun okhttp3.Response?.bodyToReader(): InputStreamReader? {
    val source = this?.body?.source()
    if (source != null) {
        val contentType = this.body?.contentType()
        val charset = contentType?.charset(Charsets.UTF_8)
        // Reads from a peeked copy so the response source itself is not consumed
        return InputStreamReader(
            source.peek().inputStream(),
            charset.takeIf { contentType != null && charset != null } ?: Charsets.UTF_8
        )
    }
    return null
}

fun Request?.bodyToString(): String {
    return this@bodyToString?.let { request ->
        val method = request.method
        // Methods that disallow a body, such as GET, and requests without a body both give "".
        val rqBody = request.takeIf { HttpMethod.permitsRequestBody(method) }
            ?.body ?: return ""
        // Serialises the body into a fresh okio Buffer and decodes it as UTF-8; use closes the
        // buffer afterwards.
        runCatching {
            Buffer().use {
                rqBody.writeTo(it)
                it.readUtf8()
            }
        }.getOrElse {
            ""  // fallback when the `Request`'s body is unreadable
        }
    } ?: ""
}

@Suppress("UNUSED")
inline fun <reified T> Iterable<T>.toParametersString(transform: T.() -> Pair<String, String>): String {
    return buildString {
        this@toParametersString.forEachIndexed { index, item ->
            val param = item.transform()
            if (index > 0) append('&')
            append(param.first).append('=').append(param.second ?: "")
        }
    }
}

/**
 * Body methods parse the body as form text. For example, "a=1&b=x%20y" gives {a=1, b="x y"} when
 * decode is true. Pieces without '=' are dropped, and for a repeated key toMap keeps the last
 * value.
 */
fun Request?.parameters(decode: Boolean = true): Map<String, String> {
    return this@parameters?.let { r ->
        if (HttpMethod.permitsRequestBody(r.method)) {
            r.bodyToString().let {
                if (it.isEmpty()) emptyMap()
                else it.split("&").mapNotNull { p ->
                    val kv = p.split("=")
                    if (kv.size > 1) kv[0] to kv[1].let { v -> if (decode) Uri.decode(v) else v }  // from Uri query
                    else null  // 不为Null,则进行拼接， 为Null使用map的过滤
                }.toMap()
            }
        } else {
            // For other methods, parameters come from the URL query. OkHttp already returns
            // decoded values here, so decode has no effect, and a repeated name yields its first
            // value.
            r.url.queryParameterNames.associateWith { r.url.queryParameter(it) ?: "" }
        }
    } ?: emptyMap()
}

fun Request?.parametersToSortedString(decode: Boolean = true): String {
    // toSortedMap orders keys by natural string order: {b=2, a=1} becomes "a=1&b=2", and values
    // are not re-encoded.
    val map = parameters(decode).toSortedMap().toList()
    return buildString {
        map.forEachIndexed { index, (k, v) ->
            if (index > 0) append('&')
            append(k).append('=').append(v ?: "")
        }
    }
}

fun Request.Builder.safeHeader(name: String, value: String): Request.Builder {
    // Every character outside printable ASCII 0x20–0x7E becomes '?', because OkHttp's header()
    // rejects such characters; for example, "café" is sent as "caf?".
    return header(name, Regex("[^\\x20-\\x7E]").replace(value, "?"))
}

fun MediaType?.isJson(): Boolean {
    if (this == null) return false
    return try {
        val jsonType = "application/json".toMediaType()
        // Only type and subtype are compared, case-insensitively, so "application/json;
        // charset=utf-8" matches but "application/problem+json" does not.
        jsonType.type.lowercase() == type.lowercase() && jsonType.subtype
            .lowercase() == subtype.lowercase()
    } catch (t: Throwable) {
        false
    }
}

fun String.toRequestBody(): RequestBody {
    // OkHttp encodes the string as UTF-8 when the media type names no charset.
    return this.toRequestBody("text/plain".toMediaTypeOrNull())
}
