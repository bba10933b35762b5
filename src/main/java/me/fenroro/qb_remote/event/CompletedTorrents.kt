/*
 * Event payload holding a possibly null list of finished torrents.
 */
package me.fenroro.qb_remote.event

import me.fenroro.qb_remote.service.MainData.Torrent

class CompletedTorrents(val completedList: List<Torrent>? = null)
