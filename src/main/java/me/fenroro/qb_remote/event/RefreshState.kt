/*
 * Event payload pairing a resumed flag with an optional refresh interval.
 */
package me.fenroro.qb_remote.event

class RefreshState(val resumed: Boolean, val refreshInterval: Int? = null)
