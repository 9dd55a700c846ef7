/*
 * Lets an activity supply the content being shared and receive String share results.
 */
package com.ixtefen.sdk.android.share.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.share.model.ShareContent

interface ShareContentOwner : Callback<String> {
    val content: ShareContent?
}
