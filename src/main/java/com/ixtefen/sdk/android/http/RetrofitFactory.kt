package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.gson.GsonFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object RetrofitFactory {

    /**
     * These factories are shared by every Retrofit instance created here.
     */
    private val gsonConverterFactory = GsonConverterFactory.create(GsonFactory.getGson())
    private val suppressHttpErrorFactory = SuppressHttpErrorCallAdapterFactory()

    /**
     * Creates a new [Retrofit] instance with the specified [type] and [interceptors].
     *
     * This function creates a new instance whenever it is called.
     *
     * @param type The API host type.
     * @param interceptors The interceptors to be added to the Retrofit client.
     * @return The newly created [Retrofit] instance.
     */
    fun createRetrofit(type: ApiHostType, vararg interceptors: Interceptor): Retrofit {
        return Retrofit.Builder()
            .baseUrl(ApiHostManager.getHost(type).baseUrl())
            .client(HttpClientManager.buildClient(*interceptors))
            .addConverterFactory(gsonConverterFactory)
            .addCallAdapterFactory(suppressHttpErrorFactory)
            .build()
    }

    /**
     * Creates a new [Retrofit] instance with the specified [type] and [signatureProvider].
     *
     * This function creates a new instance whenever it is called.
     *
     * @param type The API host type.
     * @param signatureProvider The signature provider used to sign the API requests.
     * @return The newly created [Retrofit] instance.
     */
    fun createSignatureRetrofit(type: ApiHostType, signatureProvider: SignatureProvider): Retrofit {
        return createRetrofit(
            type,
            AuthorizationInterceptor(signatureProvider)
        )
    }

    /**
     * Signed and unsigned instances are kept in separate maps, so they never replace each other
     * for the same host.
     */
    private val retrofits = ConcurrentHashMap<String, Retrofit>()
    private val signatureRetrofits = ConcurrentHashMap<String, Retrofit>()

    /**
     * The cache key is the resolved base URL, not the type, so types with the same host share one
     * instance.
     */
    private fun ConcurrentMap<String, Retrofit>.getOrPut(
        key: ApiHostType,
        defaultValue: () -> Retrofit
    ): Retrofit {
        val host = ApiHostManager.getHost(key).baseUrl()
        // Two threads may both build an instance, but putIfAbsent keeps only the first, and every
        // caller gets that stored instance.
        return get(host) ?: defaultValue().let { value ->
            putIfAbsent(host, value) ?: value
        }
    }

    /**
     * Returns the [Retrofit] singleton instance by [type].
     *
     * This function retrieves an existing [Retrofit] instance by [type], or creates a new one if it does not exist.
     *
     * @param type the type of the [Retrofit] instance to retrieve.
     * @return the [Retrofit] instance corresponding to [type].
     */
    fun getRetrofit(type: ApiHostType): Retrofit {
        // Built with no extra interceptors beyond those from HttpClientManager.
        return retrofits.getOrPut(type) {
            createRetrofit(type)
        }
    }

    /**
     * Returns a [Retrofit] object used for making signature requests.
     *
     * This method returns a [Retrofit] singleton instance based on [type]. If there is any existing [Retrofit] instance, it is returned. Otherwise, this method creates a new [Retrofit] object with a [FormUrlEncodedSignatureProvider]
     *
     * @param type The [ApiHostType] used to create the base [Retrofit] object.
     * @return A [Retrofit] object used for making signature requests.
     */
    fun getSignatureRetrofit(type: ApiHostType): Retrofit {
        return signatureRetrofits.getOrPut(type) {
            // A new provider is created only when this host has no cached entry yet.
            createSignatureRetrofit(type, FormUrlEncodedSignatureProvider())
        }
    }
}
