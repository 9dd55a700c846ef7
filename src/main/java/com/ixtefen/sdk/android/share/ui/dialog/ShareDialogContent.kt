/*
 * Holds the text, link and media that ShareDialog passes to the view model's send.
 */
package com.ixtefen.sdk.android.share.ui.dialog

import android.net.Uri

internal class ShareDialogContent(
    val text: String,
    val link: String?,
    val imageUri: Uri?,
    val videoUri: Uri?,
)
