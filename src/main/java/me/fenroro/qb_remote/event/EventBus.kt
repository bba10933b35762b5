/*
 * Broadcasts events of any type to all eventFlow collectors, with no replay. Slow collectors get
 * five buffered events, after which the oldest is dropped, so emit never suspends.
 */
package me.fenroro.qb_remote.event

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object EventBus{
    private val events = MutableSharedFlow<Any>(
        extraBufferCapacity = 5,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val eventFlow = events.asSharedFlow()

    suspend fun emit(event: Any ){
        events.emit(event)
    }
}
