/*
 * Shows a share preview dialog built from the ShareDialogParams given before showing: a logo, user
 * info, an editable text that adds the highlighted link and hashtags, and an image or video
 * preview. Tapping send shows a loading dialog and passes a ShareDialogContent to the
 * ShareDialogViewModel scoped to the activity. When that view model emits a send result, the
 * dialog forwards it through setResult and dismisses itself. Closing or cancelling reports
 * USER_CANCELLED through the same view model. Params and the edited text are saved in instance
 * state and restored in onCreateDialog, which runs before onCreateView, so the views are built
 * from the restored params.
 */
package com.ixtefen.sdk.android.share.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.core.databinding.LayoutShareDialogBinding
import com.ixtefen.sdk.android.share.model.ShareError
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.utils.ShareUtils
import com.ixtefen.sdk.android.utils.ImageLoader
import com.ixtefen.sdk.android.widget.BaseDialog
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlin.math.roundToInt

internal class ShareDialog : DialogFragment() {

    private var _binding: LayoutShareDialogBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, where _binding is cleared; reading it
     * outside that span throws.
     */
    private val binding
        get() = _binding!!

    // Shared with the host activity.
    private val vm by activityViewModels<ShareDialogViewModel>()

    private var loadingDialog: BaseDialog? = null
    /**
     * Set through setParams before show, or restored from saved state; while null, views keep
     * their layout defaults and send reports SHARE_FAILED.
     */
    private var params: ShareDialogParams? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Restoring here, before onCreateView, lets every init method read the restored params.
        savedInstanceState?.let {
            onRestoreInstanceState(it)
        }

        return Dialog(requireContext()).also { dialog ->
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A touch outside does not cancel, so the dialog ends only through the close button, a
            // system cancel or a send result.
            dialog.setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val ctx = requireContext()
        _binding = LayoutShareDialogBinding.inflate(inflater)
        binding.apply {
            // Reports the cancel itself, because dismissing does not call
            // onCancel(DialogInterface).
            closeButton.setOnClickListener {
                onCancel()
                dismissAllowingStateLoss()
            }

            params?.let {
                logo.setImageResource(it.logoRes)
            }

            // initMaxCharCount installs the length filter and watcher before initTextContent calls
            // setText. So the prefilled text is cut to the limit, and the remaining count is
            // computed for it.
            initSendButton(ctx)
            initMaxCharCount()
            initUserInfo()
            initTextContent(ctx)
            initMediaContent()
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fixes the width at 358dp in pixels, for example 716 px at density 2.0, while the height
        // wraps the content.
        dialog?.window?.setLayout(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                358f,
                MSDK.application.resources.displayMetrics,
            ).roundToInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        // Both observers use viewLifecycleOwner, so they stop with the view and register again
        // when it is recreated.
        vm.observeRemainingCharCount(viewLifecycleOwner) { count ->
            binding.remainingCharCount.text = count.toString()
        }

        // Each send result closes the loading dialog, becomes the dialog's result and closes the
        // dialog.
        vm.observeSendResult(viewLifecycleOwner) { result ->
            loadingDialog?.dismiss()
            vm.setResult(result)
            dismissAllowingStateLoss()
        }
    }

    private fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Android 13 and above use the typed getParcelable; older versions use the untyped call
        // with a safe cast, so a value of another type gives null.
        var restoredParams = if (BuildEnv.Version.isAndroid13orAbove()) {
            savedInstanceState.getParcelable(EXTRA_PARAMS_KEY, ShareDialogParams::class.java)
        } else {
            @Suppress("Deprecation")
            savedInstanceState.getParcelable<Parcelable>(EXTRA_PARAMS_KEY) as? ShareDialogParams
        }

        // Keeps the saved link and hashtags but takes the content from the saved edit box text.
        // Params without text keep text as null.
        restoredParams = restoredParams?.copy(
            text = restoredParams.text?.let {
                ShareTextContent.Builder()
                    .content(savedInstanceState.getString(EXTRA_TEXT_KEY) ?: "")
                    .link(restoredParams.text?.link ?: "")
                    .hashtags(*(restoredParams.text?.hashtags ?: emptyArray()))
                    .build()
            },
        )
        params = restoredParams
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the edit box as the user left it, so edits outlive recreation.
        outState.putString(EXTRA_TEXT_KEY, binding.shareContent.text.toString())
        outState.putParcelable(EXTRA_PARAMS_KEY, params)
    }

    private fun LayoutShareDialogBinding.initSendButton(ctx: Context) {
        sendButton.also { view ->
            params?.let {
                // Tints the button with sendButtonColorRes, the same colour that highlight uses
                // for the link and hashtags.
                ViewCompat.setBackgroundTintList(
                    view,
                    ColorStateList.valueOf(ContextCompat.getColor(ctx, it.sendButtonColorRes)),
                )
            }

            view.setOnClickListener {
                send()
            }
            params?.let { view.setText(it.sendButtonStringRes) }
        }
    }

    private fun LayoutShareDialogBinding.initMaxCharCount() {
        // Null params or a limit of zero or less turn the limit off: the counter is hidden and no
        // filter or watcher is added.
        val maxCharCount = params?.maxCharCount ?: 0
        val hasMaxCharCount = maxCharCount > 0

        remainingCharCount.isVisible = hasMaxCharCount

        shareContent.also { editText ->
            editText.setOnEditorActionListener { _, _, _ ->
                send()
                true
            }

            if (hasMaxCharCount) {
                editText.filters = arrayOf(InputFilter.LengthFilter(maxCharCount))
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) = Unit

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(s: Editable?) {
                        // The view model gets the full text and the limit, and derives the
                        // remaining count that the observer in onViewCreated shows.
                        vm.afterTextChanged(s?.toString() ?: "", maxCharCount)
                    }
                })
            }
        }
    }

    private fun LayoutShareDialogBinding.initUserInfo() {
        // Without user info, the avatar and both name views are hidden.
        params?.userInfo?.let { user ->
            ImageLoader.load(user.avatarUrl).isCircular(true).into(avatar)
            displayName.text = user.displayName
            userName.text = "@${user.name}"
        } ?: run {
            avatar.isVisible = false
            displayName.isVisible = false
            userName.isVisible = false
        }
    }

    private fun LayoutShareDialogBinding.initTextContent(ctx: Context) {
        params?.text?.let { text ->
            shareContent.also { editText ->
                editText.isEnabled = params?.enableEditText ?: true
                val link = text.link.highlight(ctx)
                // Each hashtag is formatted, then kept only if it is '#' followed by one or more
                // ASCII letters, digits or underscores. A tag that still contains a space or
                // hyphen is dropped.
                val hashtags = text.hashtags
                    .asSequence()
                    .map { ShareUtils.formatHashtag(it) }
                    .filter { it matches "^#[A-Za-z0-9_]+$".toRegex() }
                    .map { it.highlight(ctx) }
                val content = SpannableString(text.content)

                // Non-empty pieces are joined with single spaces and the trailing space is
                // trimmed. For example, content "Hi", an empty link and "#a" give "Hi #a".
                val textContent = SpannableStringBuilder().run {
                    sequence {
                        yield(content)
                        yield(link)
                        yieldAll(hashtags)
                    }.filter { it.isNotEmpty() }
                        .forEach {
                            append(it).append(" ")
                        }
                    trim()
                }

                editText.setText(textContent)
            }
        } ?: run {
            // With no text in params, the edit box is hidden.
            binding.shareContent.isVisible = false
        }
    }

    /**
     * Colours the whole string with the send button colour; without params, the string stays
     * uncoloured.
     */
    private fun String.highlight(ctx: Context) = SpannableString(this).apply {
        params?.let {
            setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(ctx, it.sendButtonColorRes),
                ),
                0,
                this.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE,
            )
        }
    }

    private fun LayoutShareDialogBinding.initMediaContent() {
        val videoUri = params?.videoUri
        val imageUri = params?.imageUri

        // With no media, both previews stay as the layout defines them.
        if (imageUri == null && videoUri == null) {
            return
        }

        // An image takes precedence, so the video is shown only when no image is given. The 6dp
        // corner radius is converted to pixels.
        if (imageUri != null) {
            shareImage.also { imageView ->
                imageView.isVisible = true
                ImageLoader.load(imageUri)
                    .cornerRadius(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            6f,
                            MSDK.application.resources.displayMetrics,
                        ),
                    )
                    .into(imageView)
            }
        } else {
            shareVideoLayout.also { layout ->
                layout.isVisible = true
                layout.videoView.also { videoView ->
                    videoView.setLifecycle(lifecycle)
                    videoView.setVideoURI(videoUri)
                    videoView.start()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Dismissed here so the loading dialog does not outlive the view.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancel()
    }

    private fun onCancel() {
        // A cancel is reported as a Failure carrying USER_CANCELLED.
        vm.setResult(Result.Failure(CommonError.USER_CANCELLED))
    }

    private fun send() {
        // Without params, sending fails at once, without a loading dialog, and the share dialog
        // stays open.
        if (params == null) {
            vm.setResult(Result.Failure(ShareError.SHARE_FAILED))
            return
        }

        // Any earlier loading dialog is closed first, so repeated taps leave only one on screen.
        loadingDialog?.dismiss()
        loadingDialog = LoadingDialog(requireContext())
            .disableDimBackground()
            .showSafely()

        // The text is whatever the edit box holds, including any appended link and hashtags, while
        // the link and media come straight from params.
        val content = ShareDialogContent(
            text = binding.shareContent.text.toString(),
            link = params?.text?.link,
            imageUri = params?.imageUri,
            videoUri = params?.videoUri,
        )

        vm.send(content)
    }

    /**
     * Returns this dialog, so a call can chain it into show, as in (ShareDialog() setParams
     * p).show(activity).
     */
    infix fun setParams(value: ShareDialogParams) = apply {
        params = value
    }

    fun show(activity: FragmentActivity) {
        // If the dialog is already added, a second show reports SHARE_FAILED instead of adding it
        // again.
        if (isAdded) {
            vm.setResult(Result.Failure(ShareError.SHARE_FAILED))
        } else {
            show(activity.supportFragmentManager, null)
        }
    }

    companion object {
        /**
         * These are the bundle keys for the saved params and the saved edit box text.
         */
        private const val EXTRA_PARAMS_KEY = "ShareLink"
        private const val EXTRA_TEXT_KEY = "ShareText"
    }
}
