package com.ixtefen.sdk.android.storage

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.asMutableMap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.security.TextFileFactory
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This class simplifies the process of storing and retrieving configuration data from file,
 * providing methods to add, update, retrieve, and delete configurations as needed.
 */
class PersistentStorage(
    private val coroutineScope: CoroutineScope,
    private val parser: Parser,
    externalFile: File,
    crypto: Boolean = false,
) : StorageAsync {

    private val textFile = TextFileFactory.createTextFile(externalFile, crypto)

    private val writeCount = AtomicInteger()

    override fun write(map: Map<String, String>, callback: Callback<String>) {
        writeCount.incrementAndGet()
        writeToExternal(map, callback)
    }

    private fun writeToExternal(
        map: Map<String, String>,
        callback: Callback<String>? = null
    ) {
        // With Main.immediate the block starts at once when already on the main thread. Otherwise
        // it is dispatched there, so callbacks always run on the main thread.
        coroutineScope.launch(Dispatchers.Main.immediate) {
            val content = parser.deserialize(map)
            // A false result is reported as an UNSUPPORTED_OPERATION failure, not thrown.
            val success = textFile.writeTextAsync(content)
            //Notify the callback about the result
            callback?.onResult(
                if (success) Result.SUCCESS
                else Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                        "Failed to write to external storage"
                    )
                )
            )
        }
    }

    override fun read(callback: Callback<Map<String, String>>) {
        readFromExternalAsync(callback)
    }

    private fun readFromExternalAsync(callback: Callback<Map<String, String>>) {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            // A missing file is reported as FILE_NOT_FOUND rather than an empty map, so delete
            // does nothing in that case.
            if (!textFile.exists()) {
                callback.onResult(Result.Failure(CommonError.FILE_NOT_FOUND.withCauseMessage(null)))
                return@launch
            }
            val content = textFile.readTextAsync()
            callback.onResult(Result.Success(parser.serialize(content)))
        }
    }

    override fun delete(vararg keys: String) {
        // This reads, modifies and writes back the whole map, and it writes only if at least one
        // key was present and no write was requested since the delete began, because that write
        // replaces the whole map. A read failure is ignored.
        val startCount = writeCount.get()
        readFromExternalAsync {
            when (it) {
                is Result.Success -> {
                    val map = it.data.asMutableMap()
                    var removed = false
                    keys.forEach { key ->
                        if (map.remove(key) != null) removed = true
                    }
                    if (removed && writeCount.get() == startCount) {
                        // No callback is passed, so a failed write after deletion goes unreported.
                        writeToExternal(map,)
                    }
                }

                else -> {
                    // no-op
                }
            }
        }
    }

    override fun clear() {
        // This runs on the calling thread, unlike read and write.
        textFile.apply {
            if (exists()) delete()
        }
    }

    /**
     * serialize turns file text into a map and deserialize turns a map into file text. The two
     * must round-trip.
     */
    interface Parser {
        fun serialize(content: String): Map<String, String>
        fun deserialize(map: Map<String, String>): String
    }
}
