/*
 * Converts between JSON text and torrent lists or a server record using Moshi with the Kotlin
 * reflection factory, and each call moves to the IO dispatcher. Every function builds a fresh
 * Moshi instance. Failures print the stack trace and return null instead of throwing.
 */
package me.fenroro.qb_remote.codec

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.fenroro.qb_remote.service.MainData.Torrent
import me.fenroro.qb_remote.service.Server

suspend fun jsonToTorrents(json: String?): List<Torrent>? {
    return withContext(Dispatchers.IO) {
        // A null input returns null without building an adapter.
        json?:return@withContext null
        return@withContext try {
            // One malformed element fails the whole list, so callers get null rather than a
            // partial list.
            val adp = Moshi.Builder().addLast(KotlinJsonAdapterFactory())
                .build()
                .adapter<List<Torrent>>(
                    Types.newParameterizedType(
                        List::class.java,
                        Torrent::class.java
                    )
                )
            adp.fromJson(json)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}

suspend fun parseServer(json: String?): Server? {
    return withContext(Dispatchers.IO) {
        try {
            val adp = Moshi.Builder().addLast(KotlinJsonAdapterFactory())
                .build().adapter(Server::class.java)
            adp.fromJson(json)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}

suspend fun torrentsToJson(torrents: List<Torrent>?): String? {
    return withContext(Dispatchers.IO) {
        // A null list is written as an empty JSON array, unlike the decoders, which map null to
        // null.
        if (torrents == null) return@withContext "[]"
        return@withContext try {
            val adp = Moshi.Builder().addLast(KotlinJsonAdapterFactory())
                .build()
                .adapter<List<Torrent>>(
                    Types.newParameterizedType(
                        List::class.java,
                        Torrent::class.java
                    )
                )
            adp.toJson(torrents)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
