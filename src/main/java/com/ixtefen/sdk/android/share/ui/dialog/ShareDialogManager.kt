/*
 * Ties a share dialog's view model to a host callback inside the activity's lifecycle scope.
 * setCallback registers observers that pass results, send requests and text changes between the
 * view model and the callback. show is meant to run after it: it shows a loading dialog, builds
 * params on the IO dispatcher, and then either reports invalid parameters to the callback or opens
 * ShareDialog.
 */
package com.ixtefen.sdk.android.share.ui.dialog

import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ShareDialogManager(private val activity: FragmentActivity) : CoroutineScope by activity.lifecycleScope {

	/**
	 * Call this before show, or the failure reported by show for null params has no callback to
	 * reach.
	 */
	fun setCallback(callback: Callback) {
		this.callback = callback
		vm.observeResult(activity) { callback.onResult(it) }
		vm.observeSend(activity) { params ->
			launch(Dispatchers.Main.immediate) {
				val result = callback.onSendAsync(params)
				vm.setSendResult(result)
			}
		}
		vm.observeTextChanged(activity) { (text, maxCount) ->
			val count = callback.getRemainingCharCount(text, maxCount)
			vm.setRemainingCharCount(count)
		}
	}

	fun show(producer: suspend () -> ShareDialogParams?) {
		launch(Dispatchers.Main.immediate) {
			// Params are produced on the IO dispatcher while a loading dialog is shown
			val loadingDialog = LoadingDialog(activity).showSafely()
			val params = try {
				withContext(MSDKDispatchers.IO) { producer() }
			} finally {
				loadingDialog.dismiss()
			}
			if (params == null) {
				callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
				return@launch
			}
			val dialog = ShareDialog().setParams(params)
			dialog.show(activity)
		}
	}

	private var callback: Callback? = null
	private val vm by activity.viewModels<ShareDialogViewModel>()

	interface Callback : com.ixtefen.sdk.android.Callback<String> {
		suspend fun onSendAsync(content: ShareDialogContent): Result<String>
		// Default is max minus text length: a max of 100 and "hello" gives 95, and longer text
		// gives a negative count.
		fun getRemainingCharCount(text: String, maxCharCount: Int): Int = maxCharCount - text.length
	}
}
