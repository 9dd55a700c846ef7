package com.ixtefen.sdk.android.utils

import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object EventBus {
    /**
     * Copy-on-write, so iteration walks a snapshot and removal during dispatch is allowed.
     * Registering the same observer twice keeps one entry.
     */
    private val eventObservers = CopyOnWriteArraySet<Observer>()

    fun sendEvent(@Event event: Int) {
        // Delivery is asynchronous on the main thread. An observer registered after this call but
        // before the coroutine runs still receives the event.
        GlobalScope.launch(Dispatchers.Main) {
            // Iterate the previously registered listeners and call the onEvent callbacks:
            eventObservers.iterator().run {
                while (hasNext()) {
                    val observer = next()
                    if (observer.onEvent(event) == EventResult.FINISHED) {
                        // Remove listeners that can be safely removed after having their onEvent callbacks with the EventResult.FINISHED return value:
                        eventObservers.remove(observer)
                    }
                }
            }
        }
    }

    fun register(observer: Observer) {
        eventObservers.add(observer)
    }

    fun unregister(observer: Observer) {
        eventObservers.remove(observer)
    }

    fun interface Observer {
        fun onEvent(@Event event: Int): EventResult
    }

    enum class EventResult {
        CONTINUE, FINISHED
    }
}
