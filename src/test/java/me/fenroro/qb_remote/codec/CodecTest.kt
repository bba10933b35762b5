/*
 * Checks the JSON codecs without Android. Torrent lists round-trip through torrentsToJson and
 * jsonToTorrents. Null or broken JSON reads as null, and a null list writes "[]". parseServer
 * keeps defaults for absent keys, ignores unknown ones and rejects a null name. A partial MainData
 * keeps the defaults of the keys it lacks.
 */
package me.fenroro.qb_remote.codec

import com.squareup.moshi.Moshi
import kotlinx.coroutines.runBlocking
import me.fenroro.qb_remote.service.MainData
import me.fenroro.qb_remote.service.MainData.Torrent
import me.fenroro.qb_remote.service.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CodecTest {
    private val moshi = Moshi.Builder().build()

    @Test
    fun torrentsRoundTripAndNullRules() = runBlocking {
        val torrents = listOf(Torrent("h", "n", "uploading"), Torrent(hash = "e"))
        assertEquals(torrents, jsonToTorrents(torrentsToJson(torrents)))
        assertNull(jsonToTorrents(null))
        assertNull(jsonToTorrents("[{\"hash\":"))
        assertEquals("[]", torrentsToJson(null))
    }

    @Test
    fun serverKeepsDefaultsAndExplicitNullsAndRefusesNullName() = runBlocking {
        // An explicit null port stays null instead of taking the default, and the unknown "extra"
        // object is skipped.
        assertEquals(Server(host = "h", port = null), parseServer("""{"host":"h","port":null,"extra":{"a":[1]}}"""))
        assertNull(parseServer("""{"name":null}"""))
        val server = Server(1, "n", "https", "h", "8080", null, true, "u", null)
        // serializeNulls writes the null fields out, and they must read back as null.
        assertEquals(server, parseServer(moshi.adapter(Server::class.java).serializeNulls().toJson(server)))
    }

    @Test
    fun partialMainDataKeepsDefaultsOfAbsentKeys() {
        val data = moshi.adapter(MainData::class.java)
            .fromJson("""{"rid":3,"torrents":{"h":{"state":"pausedUP"}},"server_state":{}}""")!!
        assertEquals(MainData(3, false, mutableMapOf("h" to Torrent(state = "pausedUP")), listOf()), data)
    }
}
