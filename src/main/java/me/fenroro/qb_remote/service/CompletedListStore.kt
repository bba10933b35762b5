/*
 * Persists each server's list of completed torrents in a private preferences file, with one JSON
 * string per server. Entries are keyed by a hash of the server's address parts. Writes run in the
 * background, while reads run on the caller's coroutine.
 */
package me.fenroro.qb_remote.service

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.fenroro.qb_remote.MyApplication
import me.fenroro.qb_remote.codec.jsonToTorrents
import me.fenroro.qb_remote.codec.torrentsToJson
import me.fenroro.qb_remote.hash

object CompletedListStore {
    private val preferences: SharedPreferences =
        MyApplication.application.getSharedPreferences("completed_list_store", Context.MODE_PRIVATE)

    // Key derived from host, port and path of the server
    private fun buildKey(server: Server): String {
        with(server) {
            return hash("$host$port${path ?: ""}")!!
        }
    }

    /**
     * This wipes the saved lists for every server, along with any other key in this preferences
     * file.
     */
    fun clearAll() {
        preferences.edit {
            clear()
        }
    }

    /**
     * Returns null when nothing has been saved for this server; otherwise the stored JSON is
     * decoded.
     */
    suspend fun loadCompleted(server: Server): List<MainData.Torrent>? {
        val data = preferences.getString(buildKey(server), null)
        return data?.let { jsonToTorrents(it) }
    }

    fun save(server: Server, list: List<MainData.Torrent>) {
        // Fire-and-forget: this returns before the write lands, so a load that runs right after it
        // may still see the old list.
        GlobalScope.launch(Dispatchers.IO) {
            preferences.edit {
                putString(buildKey(server), torrentsToJson(list))
            }
        }
    }
}
