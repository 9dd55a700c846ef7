package com.ixtefen.sdk.android.share.model

import android.os.Parcelable

/**
 * Content handed to a share platform. It travels to ShareProxyActivity inside an Intent, so every
 * kind of content is Parcelable.
 */
interface ShareContent : Parcelable
