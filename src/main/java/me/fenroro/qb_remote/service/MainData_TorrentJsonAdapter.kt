/*
 * Reads and writes MainData.Torrent as a JSON object with hash, name and state strings, using one
 * shared nullable string adapter for all three. Decoding tracks which keys appeared in a bitmask.
 * Unless all three appear, it builds the object through Kotlin's defaults constructor, so missing
 * keys keep their null defaults. Unknown keys are skipped, and encoding visits the three fields in
 * a fixed order.
 */
package me.fenroro.qb_remote.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MainData_TorrentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MainData.Torrent>() {
    /**
     * This order sets the indices used in fromJson: hash 0, name 1, state 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("hash", "name", "state")

    /**
     * One instance serves all three fields, even though it is requested under the hash name.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "hash")

    /**
     * Caches the reflective lookup of the defaults constructor across calls.
     */
    @Volatile
    private var constructorRef: Constructor<MainData.Torrent>? = null

    override fun toString(): String = buildString(38) {
            append("GeneratedJsonAdapter(").append("MainData.Torrent").append(')') }

    override fun fromJson(reader: JsonReader): MainData.Torrent {
        var hash: String? = null
        var name: String? = null
        var state: String? = null
        // Bits 1, 2 and 4 are cleared as hash, name and state are read.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    hash = nullableStringAdapter.fromJson(reader)
                    mask = mask and (1.inv())
                }
                1 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask = mask and (2.inv())
                }
                2 -> {
                    state = nullableStringAdapter.fromJson(reader)
                    mask = mask and (4.inv())
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 has the low three bits clear, meaning all keys appeared. For example, reading
        // only name and state gives 0xfffffff9, so hash takes its default, which is null.
        return if (mask == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            MainData.Torrent(
                hash = hash,
                name = name,
                state = state
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<MainData.Torrent> = this.constructorRef ?:
                    MainData.Torrent::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the constructor's parameter order: the three strings, then the
            // mask, then null for the marker.
            localConstructor.newInstance(
                hash,
                name,
                state,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: MainData.Torrent?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("hash")
        this.nullableStringAdapter.toJson(writer, value.hash)
        writer.name("name")
        this.nullableStringAdapter.toJson(writer, value.name)
        writer.name("state")
        this.nullableStringAdapter.toJson(writer, value.state)
        writer.endObject()
    }
}
