/*
 * Declares two signed POST endpoints that generate or refresh a device id from a fingerprint
 * payload, plus companion wrappers around them. Each wrapper first checks privacy-policy consent.
 * Without consent it returns UNSUPPORTED_OPERATION without building the payload or calling the
 * network. Otherwise it builds the fingerprint through the provider, sends it, and turns the
 * unwrapped response into a Result.
 */
package com.ixtefen.sdk.android.deviceId.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.BodySignatureProvider
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface DeviceIdApi {

    @POST("/device/api/v1/android/device-id:generate")
    suspend fun generateDeviceId(@Body body: DeviceIdRequest): Response<DataResponse<DeviceIdResponse>>

    @POST("/device/api/v1/android/device-id:refresh")
    suspend fun refreshDeviceId(@Body body: DeviceIdRefreshRequest): Response<DataResponse<DeviceIdResponse>>

    companion object {
        // As a getter, this expression runs on every access, so RetrofitFactory and create are
        // called once per request.
        private val retrofit
            get() = RetrofitFactory.createSignatureRetrofit(
                ApiHostType.COMMON,
                BodySignatureProvider()
            ).create(DeviceIdApi::class.java)

        // The provider defaults to a fresh DeviceFingerprintData, and a caller may supply a
        // different one.
        suspend fun generateDeviceId(
            provider: () -> DeviceFingerprintData = {
                DeviceFingerprintData()
            }
        ): Result<DeviceIdResponse> {
            val error: MSDKError = CommonError.UNSUPPORTED_OPERATION
            // Consent is checked before the provider runs, so no device data is collected without
            // agreement.
            if (!PrivacyPolicyManager.isAgreed()) {
                return Result.Failure(error)
            }
            // This call sits outside runCatchingError, so anything thrown while the fingerprint is
            // collected is not wrapped by it.
            val dataProviderInvoke = provider()
            return runCatchingError {
                retrofit.generateDeviceId(
                    DeviceIdRequest(
                        data = dataProviderInvoke,
                    )
                ).unwrap()
            }.transform()
        }

        // Same consent check and flow as generateDeviceId, except that the request also carries
        // the existing deviceId.
        suspend fun refreshDeviceId(
            deviceId: String,
            provider: () -> DeviceFingerprintData = {
                DeviceFingerprintData()
            }
        ): Result<DeviceIdResponse> {
            val error: MSDKError = CommonError.UNSUPPORTED_OPERATION
            if (!PrivacyPolicyManager.isAgreed()) {
                return Result.Failure(error)
            }
            val dataProviderInvoke = provider()
            return runCatchingError {
                retrofit.refreshDeviceId(
                    DeviceIdRefreshRequest(
                        data = dataProviderInvoke,
                        deviceId = deviceId
                    )
                ).unwrap()
            }.transform()
        }
    }
}
