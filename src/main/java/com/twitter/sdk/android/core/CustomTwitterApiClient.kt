/*
 * Extends the Twitter kit's API client with a Retrofit service for posting a tweet and for chunked
 * media upload. extensionService fetches the interface through the base client's getService
 * whenever it is read. The four upload endpoints share one absolute URL and differ by the command
 * query parameter. videoChunkUploadInit posts a JSON body, append sends multipart parts, finalize
 * sends a form field, and videoStatus uses a GET query, all keyed by the media id.
 */
package com.twitter.sdk.android.core

import com.ixtefen.sdk.android.share.twitter.model.PostTweetResponse
import com.ixtefen.sdk.android.share.twitter.model.TweetContent
import com.ixtefen.sdk.android.share.twitter.model.TweetMediaChunkUploadInitRequest
import com.ixtefen.sdk.android.share.twitter.model.TweetVideoMedia
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Twitter's API client with the services the kit lacks: posting a tweet (API v2) and the chunked
 * video upload.
 */
class CustomTwitterApiClient(client: OkHttpClient) : TwitterApiClient(client) {

    val extensionService: ExtensionService
        get() = getService(ExtensionService::class.java)

    interface ExtensionService {
        // This is a relative path, resolved against the base URL of the Retrofit instance behind
        // getService. The upload calls give an absolute URL, which Retrofit uses in place of that
        // base.
        @POST("/2/tweets")
        fun postTweet(@Body tweet: TweetContent): Call<PostTweetResponse>

        @POST(UPLOAD_URL)
        fun videoChunkUploadInit(@Body request: TweetMediaChunkUploadInitRequest): Call<TweetVideoMedia>

        // media_id, media and segment_index are all sent as RequestBody parts, so the caller
        // builds each part, including the numeric ones.
        @Multipart
        @POST("$UPLOAD_URL?command=APPEND")
        fun append(
            @Part("media_id") mediaId: RequestBody,
            @Part("media") media: RequestBody,
            @Part("segment_index") segmentIndex: RequestBody
        ): Call<ResponseBody>

        @FormUrlEncoded
        @POST("$UPLOAD_URL?command=FINALIZE")
        fun finalize(@Field("media_id") mediaId: Long): Call<TweetVideoMedia>

        @GET("$UPLOAD_URL?command=STATUS")
        fun videoStatus(@Query("media_id") mediaId: String): Call<TweetVideoMedia>
    }
}

private const val UPLOAD_URL = "https://upload.twitter.com/1.1/media/upload.json"
