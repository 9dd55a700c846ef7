/*
 * Lazy value whose reset() installs a fresh lazy holder, so the next read reruns initializer; the
 * holder is volatile across threads.
 */
package com.ixtefen.sdk.android.utils

class ResettableLazy<T>(
    private val initializer: () -> T,
) : Lazy<T> {
    @Volatile
    private var lazyHolder: Lazy<T> = buildLazy()

    override val value: T
        get() = lazyHolder.value

    override fun isInitialized(): Boolean = lazyHolder.isInitialized()

    fun reset() {
        lazyHolder = buildLazy()
    }

    private fun buildLazy() = lazy(initializer)
}
