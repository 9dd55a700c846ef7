/*
 * Extensions that check whether ShareTextContent is empty and join its content, link and hashtags,
 * in that order, into one newline-separated string.
 */
@file:JvmName("ShareTextContentKt")

package com.ixtefen.sdk.android.share.model

import com.ixtefen.sdk.android.share.utils.ShareUtils

fun ShareTextContent.isInvalid(): Boolean {
    return content.isEmpty() && link.isEmpty() && hashtags.isEmpty()
}

fun ShareTextContent.fullContent(): String {
    val hashtagText = hashtags.map { ShareUtils.formatHashtag(it) }
    val allContent = listOf(content, link).plus(hashtagText)
    // Empty parts are dropped, so content "Hi" with an empty link and no hashtags gives just "Hi".
    return allContent.filter { it.isNotEmpty() }.joinToString("\n")
}
