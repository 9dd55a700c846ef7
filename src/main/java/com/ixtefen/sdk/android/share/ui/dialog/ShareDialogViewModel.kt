/*
 * Relays dialog events through five separate LiveData channels: text edits paired with a character
 * limit, the remaining character count, a send request, a send outcome and a final result. Each
 * MutableLiveData stays private, so callers can only push a value through its setter and listen
 * through the matching observe method. That method binds the observer to a LifecycleOwner, so it
 * receives updates only while the owner is active and is removed when the owner is destroyed.
 */
package com.ixtefen.sdk.android.share.ui.dialog

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.ixtefen.sdk.android.Result

internal class ShareDialogViewModel : ViewModel() {
    private val textChanged = MutableLiveData<Pair<String, Int>>()

    fun observeTextChanged(lifecycleOwner: LifecycleOwner, observer: Observer<Pair<String, Int>>) {
        this.textChanged.observe(lifecycleOwner, observer)
    }

    fun afterTextChanged(text: String, maxCharCount: Int) {
        // Setting value must happen on the main thread, and LiveData keeps only the latest value,
        // so a new observer receives just the most recent text and limit.
        textChanged.value = text to maxCharCount
    }

    private val remainingCharCount = MutableLiveData<Int>()

    fun observeRemainingCharCount(lifecycleOwner: LifecycleOwner, observer: Observer<Int>) {
        remainingCharCount.observe(lifecycleOwner, observer)
    }

    fun setRemainingCharCount(charCount: Int) {
        remainingCharCount.value = charCount
    }

    private val sendResult = MutableLiveData<Result<String>>()

    fun observeSendResult(
        lifecycleOwner: LifecycleOwner,
        observer: Observer<Result<String>>
    ) {
        sendResult.observe(lifecycleOwner, observer)
    }

    fun setSendResult(sendResult: Result<String>) {
        this.sendResult.value = sendResult
    }

    private val send = MutableLiveData<ShareDialogContent>()

    fun observeSend(lifecycleOwner: LifecycleOwner, observer: Observer<ShareDialogContent>) {
        send.observe(lifecycleOwner, observer)
    }

    /**
     * Only the latest content is delivered, so calling send twice before an observer is active
     * leaves just the second request.
     */
    fun send(content: ShareDialogContent) {
        send.value = content
    }

    private val result = MutableLiveData<Result<String>>()

    fun observeResult(lifecycleOwner: LifecycleOwner, observer: Observer<Result<String>>) {
        result.observe(lifecycleOwner, observer)
    }

    fun setResult(result: Result<String>) {
        this.result.value = result
    }
}
