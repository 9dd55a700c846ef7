/*
 * Batches log lines from the Logger.ReportHandler callbacks into per-minute LoggingTasks and
 * uploads each batch through GopLoggingApi once its minute ends. Each report joins the task whose
 * window covers the current time, or starts one. Each task schedules its own upload, leaves the
 * shared tasks list when its delay ends, and sends only if the remote config enables logging. The
 * config is fetched lazily using the provider's uid.
 */
package com.ixtefen.sdk.android.logging.gop

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.LogMetadataFactory
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.log.LoginMetadata
import com.ixtefen.sdk.android.logging.gop.api.GopLoggingApi
import com.ixtefen.sdk.android.logging.gop.model.GopLoggingConfig
import com.ixtefen.sdk.android.logging.gop.model.GopLoggingMetadata
import com.ixtefen.sdk.android.model.PlatformType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ULong

object GopLogger : Logger.ReportHandler {

    /**
     * Written by fetchConfig on the IO coroutine and read by later tasks on other threads.
     */
    @Volatile
    var config: GopLoggingConfig? = null
        private set

    private var parametersProvider: ParametersProvider? = null

    private val tasks = CopyOnWriteArrayList<LoggingTask>()

    // Example: 2021-01-10 08:34:54
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

    fun setParametersProvider(provider: ParametersProvider) {
        this.parametersProvider = provider
    }

    /**
     * When no config is cached it fetches one. If the uid is missing or the request fails, config
     * stays null, so this returns false and the next task retries.
     */
    private suspend fun isEnable(): Boolean {
        return config?.enable ?: let {
            fetchConfig()
            config?.enable ?: false
        }
    }

    private suspend fun fetchConfig() {
        val uid = parametersProvider?.uid ?: return
        val response = GopLoggingApi.getConfig(uid)
        if (response is Result.Success) {
            config = response.data.let {
                GopLoggingConfig(
                    enable = it.status == 1,
                    reason = it.reason
                )
            }
        }
    }

    interface ParametersProvider {
        val uid: ULong?
    }

    override fun e(message: String) {
        report("E $message")
    }

    override fun w(message: String) {
        report("W $message")
    }

    override fun d(message: String) {
        report("D $message")
    }

    override fun i(message: String) {
        report("I $message")
    }

    private fun report(message: String) {
        val currentTime = System.currentTimeMillis()
        val loginMetadata = LogMetadataFactory.create(LoginMetadata::class)
        // A window runs from task creation to the start of the next minute, so lines in one clock
        // minute share a batch.
        var task = tasks.firstOrNull { currentTime in it.startTime.rangeTo(it.endTime) }
        if (task == null) {
            task = LoggingTask(
                metadata = GopLoggingMetadata(
                    openId = loginMetadata?.openId,
                    loginPlatform = PlatformType.getName(loginMetadata?.loginPlatformType),
                    loginPlatformAppInstalled = if (loginMetadata?.loginPlatformAppInstalled == true) 1 else 0
                )
            )
            tasks.add(task)
        } else {
            // A null from the factory keeps the earlier login values.
            task.updateLoginMetadata(loginMetadata)
        }
        // SimpleDateFormat is not thread-safe, so callers on different threads are serialized on
        // this shared instance.
        synchronized(dateFormat) { dateFormat.format(Date(currentTime)) }.let {
            task.addMessage("$it $message\n")
        }
    }

    private class LoggingTask(private var metadata: GopLoggingMetadata) {

        private val messages = StringBuffer()

        val startTime = System.currentTimeMillis()
        /**
         * Rounds up to the next whole minute. A start at 08:34:54.300 ends at 08:35:00.000, a 5.7
         * s window. A start at exactly 08:34:00.000 gets a full 60 s.
         */
        val endTime = Calendar.getInstance().apply {
            timeInMillis = startTime
            add(Calendar.MINUTE, 1)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        init {
            GlobalScope.launch(MSDKDispatchers.IO) {
                delay(endTime - startTime)
                // Removal comes before the upload, so later reports start a fresh task.
                tasks.remove(this@LoggingTask)
                if (!isEnable()) return@launch
                GopLoggingApi.report(metadata, startTime, messages.toString())
            }
        }

        fun updateLoginMetadata(loginMetadata: LoginMetadata?) {
            if (loginMetadata == null) return
            metadata = metadata.copy(
                openId = loginMetadata.openId,
                loginPlatform = PlatformType.getName(loginMetadata.loginPlatformType),
                loginPlatformAppInstalled = if (loginMetadata.loginPlatformAppInstalled) 1 else 0
            )
        }

        fun addMessage(message: String) {
            messages.append(message)
        }

    }

}
