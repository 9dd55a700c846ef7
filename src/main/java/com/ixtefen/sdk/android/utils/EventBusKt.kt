@file:JvmName("EventBusKt")

package com.ixtefen.sdk.android.utils

/**
 * block runs on the main thread at most once, for the first matching event. Other events leave the
 * observer registered.
 */
fun EventBus.observeOnce(targetEvent: Int, block: () -> Unit) {
    // An event listener that can be safely removed after its onEvent callback return with the EventResult.FINISHED value:
    register(object : EventBus.Observer {
        override fun onEvent(@Event event: Int): EventBus.EventResult {
            return if (event == targetEvent) {
                block()
                EventBus.EventResult.FINISHED
            } else {
                EventBus.EventResult.CONTINUE
            }
        }
    })
}

fun EventBus.observeForever(targetEvent: Int, block: () -> Unit) {
    // An event listener that will never be removed except doing so manually:
    register(object : EventBus.Observer {
        override fun onEvent(@Event event: Int): EventBus.EventResult {
            // block runs on the main thread for every matching event.
            if (event == targetEvent) {
                block()
            }
            return EventBus.EventResult.CONTINUE
        }
    })
}
