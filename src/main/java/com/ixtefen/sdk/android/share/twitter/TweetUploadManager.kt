/*
 * Posts a tweet, optionally with one image or one video, and returns the new tweet id as a Long
 * inside a Result. An image is read whole, uploaded in one request, and its media id is attached
 * to the status post. A video goes through init, chunked append, finalize and status polling, each
 * step getting the media id from the step before, so the order cannot change. Most network calls
 * go through requestApi, and any failed step stops the chain with a failure built by fail.
 */
package com.ixtefen.sdk.android.share.twitter

import android.content.Context
import android.net.Uri
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.toLongOrElse
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.FileType
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.share.twitter.model.PostTweetResponse
import com.ixtefen.sdk.android.share.twitter.model.TweetContent
import com.ixtefen.sdk.android.share.twitter.model.TweetMediaChunkUploadInitRequest
import com.ixtefen.sdk.android.share.twitter.model.TweetVideoMedia
import com.ixtefen.sdk.android.utils.UriUtils
import com.google.gson.annotations.SerializedName
import com.twitter.sdk.android.core.CustomTwitterApiClient
import com.twitter.sdk.android.core.TwitterApiException
import java.io.BufferedInputStream
import kotlinx.coroutines.delay
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.awaitResponse

internal class TweetUploadManager(
    private val context: Context,
    private val client: CustomTwitterApiClient
) {

    /**
     * An image uri is uploaded before posting; without one, only the text is posted.
     */
    suspend fun uploadTweet(text: String, imageUri: Uri? = null): Result<Long> {
        return when {
            imageUri != null -> {
                uploadMedia(text, imageUri)
            }

            else -> {
                uploadTweetStatus(text, null)
            }
        }

    }

    private suspend fun uploadTweetStatus(
        text: String,
        mediaId: String?
    ): Result<Long> {
        val tweet = TweetContent(text, mediaId)
        // A non-2xx reply or an empty body comes back as a failure rather than a response.
        val result = requestApi { client.extensionService.postTweet(tweet).awaitResponse() }
        return if (result is Result.Success) {
            success(result.data)
        } else {
            fail((result as Result.Failure).error)
        }
    }

    private suspend fun uploadMedia(text: String, imageUri: Uri): Result<Long> {
        // A null stream from the resolver and any read exception both become null, so either case
        // gives the single "can not read image uri" failure.
        val mediaBytes = try {
            context.contentResolver.openInputStream(imageUri)?.use {
                it.buffered().readBytes()
            }
        } catch (ex: Exception) {
            null
        }

        if (mediaBytes == null) {
            return fail("can not read image uri")
        }

        // If no MIME type is found, the bytes are sent as a generic binary type.
        val mimeType = UriUtils.getMimeType(imageUri, FileType.IMAGE) ?: DEFAULT_MIME_TYPE
        val requestFile = RequestBody.create(mimeType.toMediaTypeOrNull(), mediaBytes)
        val result = requestApi {
            client.mediaService.upload(requestFile, null, null).awaitResponse()
        }
        if (result !is Result.Success) {
            return fail((result as Result.Failure).error)
        }
        // The string form of the media id is what the status post attaches.
        return uploadTweetStatus(text, result.data.mediaIdString)
    }

    suspend fun uploadTweetWithVideo(text: String, videoUri: Uri): Result<Long> {
        // Exceptions thrown outside requestApi, such as stream errors during chunk reads, are
        // turned into a failure here instead of escaping to the caller.
        return try {
            uploadTweetWithVideoInit(text, videoUri)
        } catch (e: Exception) {
            fail(e)
        }
    }

    private suspend fun uploadTweetWithVideoInit(text: String, videoUri: Uri): Result<Long> {
        val mimeType = UriUtils.getMimeType(videoUri, FileType.VIDEO) ?: DEFAULT_MIME_TYPE
        // The declared total size is sent with the init request; the append step reads the stream
        // separately.
        val totalBytes = UriUtils.getFileSize(videoUri, FileType.VIDEO)
        val result = requestApi {
            client.extensionService.videoChunkUploadInit(
                TweetMediaChunkUploadInitRequest(mimeType, totalBytes)
            ).awaitResponse()
        }
        if (result !is Result.Success) {
            return fail((result as Result.Failure).error)
        }
        return uploadTweetWithVideoAppend(videoUri, text, result.data.mediaId, mimeType)
    }

    private suspend fun uploadTweetWithVideoAppend(
        videoUri: Uri,
        text: String,
        mediaId: Long,
        mimeType: String
    ): Result<Long> {
        val service = client.extensionService
        // Chunk size of 5 MB; shrunk to the number of bytes read when a read comes up short
        var buffer = ByteArray(5 * 1024 * 1024)
        var segmentIndex = 0
        var isFailure = false
        // Chunks are sent in order, so for a 12 MB file where each read fills the buffer, the
        // chunks are 5, 5 and 2 MB with segment indexes 0, 1 and 2.
        context.contentResolver.openInputStream(videoUri).use { stream ->
            BufferedInputStream(stream).use { inputStream ->
                while (true) {
                    val byteCount = inputStream.read(buffer)
                    if (byteCount == -1) break
                    if (byteCount < buffer.size) {
                        buffer = buffer.copyOf(byteCount)
                    }
                    // This call does not go through requestApi, so only the status code is checked
                    // and the body is ignored.
                    val response = service.append(
                        mediaId = RequestBody.create(null, mediaId.toString()),
                        media = RequestBody.create(mimeType.toMediaTypeOrNull(), buffer),
                        segmentIndex = RequestBody.create(null, segmentIndex.toString())
                    ).awaitResponse()
                    if (!response.isSuccessful) {
                        // The first rejected chunk stops the upload, and finalize is skipped.
                        isFailure = true
                        break
                    }
                    segmentIndex++
                }
            }
        }

        return if (isFailure) {
            fail("upload video failed")
        } else {
            uploadTweetWithVideoFinalize(text, mediaId)
        }
    }

    private suspend fun uploadTweetWithVideoFinalize(
        text: String,
        mediaId: Long
    ): Result<Long> {
        val result = requestApi {
            client.extensionService.finalize(mediaId = mediaId).awaitResponse()
        }
        if (result !is Result.Success) {
            return fail((result as Result.Failure).error)
        }
        return uploadTweetWithVideoStatus(text, result.data)
    }

    private suspend fun uploadTweetWithVideoStatus(
        text: String,
        videoMedia: TweetVideoMedia
    ): Result<Long> {
        val processingInfo = videoMedia.processingInfo
        when {
            // A missing processingInfo counts as ready, so the tweet is posted at once.
            processingInfo == null || processingInfo.state == "succeeded" -> {
                return uploadTweetStatus(text, videoMedia.mediaIdString)
            }

            processingInfo.state == "failed" -> {
                return fail("upload video failed")
            }

            processingInfo.error != null -> {
                return fail(processingInfo.error?.message.orEmpty())
            }

            else -> {
                // The wait is the server's suggested seconds in milliseconds, so 5 gives 5000 ms
                // and a missing value polls again at once.
                val waitTime = (processingInfo.checkAfterSecs ?: 0L) * 1000L
                delay(waitTime)
                val result = requestApi {
                    client.extensionService.videoStatus(mediaId = videoMedia.mediaIdString).awaitResponse()
                }
                if (result !is Result.Success) {
                    return fail((result as Result.Failure).error)
                }
                // Polling recurses until the state is succeeded or failed or an error appears,
                // with no limit on the number of rounds.
                return uploadTweetWithVideoStatus(text, result.data)
            }
        }
    }

    private fun success(tweet: PostTweetResponse): Result.Success<Long> {
        // A tweet id that cannot be parsed as a Long gives -1 instead of a failure.
        return Result.Success(tweet.id.toLongOrElse(-1L))
    }

    private fun fail(cause: String): Result.Failure {
        return fail(CommonError.SERVER_ERROR.withCauseMessage(cause))
    }

    private fun fail(cause: Throwable): Result.Failure {
        // For API exceptions the message comes from the server error; for other throwables it
        // comes from the wrapped cause, and an empty string is used when there is none.
        val msg = when (cause) {
            is TwitterApiException -> cause.errorMessage
            else -> cause.cause?.message
        }.orEmpty()
        Logger.e("Post Tweet failed $msg")
        return Result.Failure(CommonError.SERVER_ERROR.withCauseMessage(msg))
    }

    /**
     * The server reply is the only source of success, so a null body counts as failure even on a
     * 2xx status.
     */
    private suspend fun <T> requestApi(block: suspend () -> Response<T>): Result<T> {
        return runCatchingError {
            val response = block()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                // Throwing here lets runCatchingError handle HTTP errors and network exceptions
                // the same way.
                throw TwitterApiException(response)
            }
            body
        }
    }

    companion object {
        private const val DEFAULT_MIME_TYPE = "application/octet-stream"
    }

    private class ApiErrorDetail {
        @SerializedName("detail")
        val detail: String = ""
    }
}
