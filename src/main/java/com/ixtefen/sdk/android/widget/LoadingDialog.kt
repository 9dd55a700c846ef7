/*
 * Builds a fixed-size loading dialog that cannot be cancelled, on a transparent window.
 * showSafely(optional) returns without showing when optional is true and
 * MSDK.configs.loadingIndicatorEnable is false. Otherwise it calls BaseDialog.showSafely.
 */
package com.ixtefen.sdk.android.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.ViewGroup
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.databinding.LoadingDialogBinding
import kotlin.math.roundToInt

class LoadingDialog(context: Context) : BaseDialog(context, R.style.LoadingDialog) {
    private val binding = LoadingDialogBinding.inflate(layoutInflater)

    init {
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // 84 dp is converted to pixels with the application's display metrics; for example, at
        // density 3.0 it is 252 px.
        val size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            84f,
            MSDK.application.resources.displayMetrics
        ).roundToInt()
        setContentView(binding.root, ViewGroup.LayoutParams(size, size))

        // Back presses and outside touches cannot close the dialog, so the code that showed it
        // must dismiss it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun showSafely(optional: Boolean): LoadingDialog {
        if (optional && !MSDK.configs.loadingIndicatorEnable) {
            return this
        }

        showSafely()
        return this
    }
}
