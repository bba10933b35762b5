/*
 * Event payload wrapping a single non-null Server instance.
 */
package me.fenroro.qb_remote.event

import me.fenroro.qb_remote.service.Server

class ServerHolder(val server : Server)
