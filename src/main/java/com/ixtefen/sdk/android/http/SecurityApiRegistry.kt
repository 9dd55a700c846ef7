package com.ixtefen.sdk.android.http

import java.util.concurrent.CopyOnWriteArraySet

/**
 * The API paths that need the session's security cookies; a request whose URL contains one of
 * them gets them.
 */
object SecurityApiRegistry {

    private val apis = CopyOnWriteArraySet<String>()

    fun register(apis: List<String>) {
        this.apis.addAll(apis)
    }

    fun apiSet(): Set<String> = apis
}
