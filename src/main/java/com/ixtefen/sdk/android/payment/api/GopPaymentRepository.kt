package com.ixtefen.sdk.android.payment.api

/**
 * Returns null for an empty list, so an optional parameter is omitted rather than sent empty. For
 * example, [a, b] with "," gives "a,b".
 */
internal fun List<String>.nullIfEmptyOrJoinToString(separator: String): String? {
    return if (isEmpty()) null else this.joinToString(separator)
}
