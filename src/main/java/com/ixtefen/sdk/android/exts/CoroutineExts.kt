/*
 * Coroutine helpers choose a scope for a Context and resume a CancellableContinuation without
 * throwing. Both resume helpers do nothing once the continuation is inactive. They swallow the
 * IllegalStateException from a second resume, so callbacks that fire twice are tolerated.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.Context

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.ixtefen.sdk.android.lifecycle.getLifecycleScope

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive

/**
 * A cancelled or completed scope falls back to GlobalScope, so new work still runs but is not
 * cancelled with that scope.
 */
internal inline fun CoroutineScope.orGlobal(): CoroutineScope {
    return if (isActive) this else GlobalScope
}

/**
 * LifecycleOwner is checked before Activity, so an Activity that is a LifecycleOwner uses
 * lifecycleScope. Any other Context gets GlobalScope.
 */
internal inline val Context.coroutineScope: CoroutineScope get() = when (this) {
    is LifecycleOwner -> lifecycleScope
    is Activity -> getLifecycleScope()
    else -> GlobalScope
}

internal inline fun <T> CancellableContinuation<in T>.safeResume(value: T) {
    if (isActive) {
        try {
            resume(value)
        } catch (e: IllegalStateException) {
            // already resumed
        }
    }
}

internal inline fun <T> CancellableContinuation<in T>.safeResumeWithException(
    exception: Throwable,
) {
    if (isActive) {
        try {
            resumeWithException(exception)
        } catch (e: IllegalStateException) {
            // already resumed
        }
    }
}
