/*
 * Wraps Retrofit endpoints that return Call<T>: get makes an adapter keeping the declared body
 * type, adapt wraps each Call, and execute and enqueue pass every answer through suppress; cancel,
 * clone and the other queries go to the wrapped call.
 */
package com.ixtefen.sdk.android.http

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Lets the SDK read the body of an HTTP error answer: when a non-2xx answer (other than the rate
 * limits 429 and 503) carries a body of the expected type, the call gives that body as a success,
 * so the response's own code and error text decide the outcome.
 */
internal class SuppressHttpErrorCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null makes Retrofit ask the next factory, so other return types and a raw Call
        // are not wrapped.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) {
            return null
        }
        val responseType = getParameterUpperBound(0, returnType)
        return object : CallAdapter<Any, Call<Any>> {
            override fun responseType(): Type = responseType

            override fun adapt(call: Call<Any>): Call<Any> =
                SuppressHttpErrorCall(call) { retrofit.responseBodyConverter<Any>(responseType, annotations) }
        }
    }

    private class SuppressHttpErrorCall<T>(
        private val delegate: Call<T>,
        private val converter: () -> Converter<ResponseBody, T>
    ) : Call<T> {

        private fun suppress(response: Response<T>): Response<T> {
            val code = response.code()
            if (response.isSuccessful || code == 429 || code == 503) {
                return response
            }
            // A missing error body, or one that fails to convert, keeps the original error
            // response: a 400 whose JSON parses becomes that body, while an HTML 500 stays an
            // error.
            val body = runCatching { response.errorBody()?.let { converter().convert(it) } }.getOrNull()
                ?: return response
            // Response.success rejects a non-2xx raw response, so the raw response is rebuilt with
            // code 200 and message OK.
            return Response.success(body, response.raw().newBuilder().code(200).message("OK").build())
        }

        override fun execute(): Response<T> = suppress(delegate.execute())

        override fun enqueue(callback: Callback<T>) {
            delegate.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    // The wrapper, not the delegate, is passed back, so the callback sees the Call
                    // it enqueued.
                    callback.onResponse(this@SuppressHttpErrorCall, suppress(response))
                }

                override fun onFailure(call: Call<T>, t: Throwable) {
                    callback.onFailure(this@SuppressHttpErrorCall, t)
                }
            })
        }

        /**
         * The clone is wrapped again so a retried call still goes through suppress.
         */
        override fun clone(): Call<T> = SuppressHttpErrorCall(delegate.clone(), converter)

        override fun isExecuted(): Boolean = delegate.isExecuted

        override fun cancel() = delegate.cancel()

        override fun isCanceled(): Boolean = delegate.isCanceled

        override fun request(): Request = delegate.request()

        override fun timeout(): Timeout = delegate.timeout()
    }
}
