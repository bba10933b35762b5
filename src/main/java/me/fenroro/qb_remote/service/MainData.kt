/*
 * Models an incremental sync response: a response id, a full-update flag, changed torrents keyed
 * by string, and the hashes of removed torrents. Each field has a default that applies when the
 * JSON omits it.
 */
package me.fenroro.qb_remote.service

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MainData(
    @Json(name = "rid") var rid: Int? = 0,
    @Json(name = "full_update") var fullUpdate: Boolean? = false,
    @Json(name = "torrents") var torrents: MutableMap<String?, Torrent?>? = hashMapOf<String?, Torrent?>(),
    // Deleted torrents infoHash
    @Json(name = "torrents_removed") var torrentsRemoved: List<String>? = listOf()
) {
    @JsonClass(generateAdapter = true)
    data class Torrent(
        @Json(name = "hash") var hash: String? = null,
        @Json(name = "name") var name: String? = null,
        @Json(name = "state") var state: String? = null,
    ) {
        /**
         * Copies only the non-null fields of other, so a partial update leaves missing values
         * untouched.
         */
        fun merge(other: Torrent) {
            this.hash = other.hash ?: this.hash
            this.name = other.name ?: this.name
            this.state = other.state ?: this.state
        }
    }
}
