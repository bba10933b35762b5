/*
 * Reads and writes MainData as a JSON object, passing each field to a nested adapter obtained from
 * the Moshi instance. Decoding records in a bitmask which of the four keys appeared. When all four
 * appear it calls the ordinary constructor; otherwise it calls Kotlin's defaults constructor
 * through reflection, so absent keys take MainData's defaults. Encoding visits the four fields in
 * a fixed order.
 */
package me.fenroro.qb_remote.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import me.fenroro.qb_remote.service.MainData.Torrent

class MainDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MainData>() {
    /**
     * Positions here must match the branches in fromJson: rid is 0, full_update 1, torrents 2,
     * torrents_removed 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("rid", "full_update", "torrents",
            "torrents_removed")

    /**
     * The boxed Integer type lets this adapter yield null for a JSON null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
            "rid")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "fullUpdate")

    private val nullableMutableMapOfNullableStringNullableTorrentAdapter:
            JsonAdapter<MutableMap<String?, Torrent?>?> =
            moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
            MainData.Torrent::class.java), emptySet(), "torrents")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "torrentsRemoved")

    /**
     * Caches the reflective constructor lookup. Volatile makes a stored value visible to other
     * threads, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<MainData>? = null

    override fun toString(): String = buildString(30) {
            append("GeneratedJsonAdapter(").append("MainData").append(')') }

    override fun fromJson(reader: JsonReader): MainData {
        var rid: Int? = null
        var fullUpdate: Boolean? = null
        var torrents: MutableMap<String?, Torrent?>? = null
        var torrentsRemoved: List<String>? = null
        // Starts with all bits set, and each key found clears its bit. A bit still set means that
        // parameter should take its default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A key present with a JSON null still clears its bit, so rid ends up null
                    // rather than the default 0.
                    rid = nullableIntAdapter.fromJson(reader)
                    mask = mask and (1.inv())
                }
                1 -> {
                    fullUpdate = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and (2.inv())
                }
                2 -> {
                    torrents =
                            nullableMutableMapOfNullableStringNullableTorrentAdapter.fromJson(reader)
                    mask = mask and (4.inv())
                }
                3 -> {
                    torrentsRemoved = nullableListOfStringAdapter.fromJson(reader)
                    mask = mask and (8.inv())
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 means the low four bits are clear, so every key was present. For example,
        // JSON with only rid and torrents leaves 0xfffffffa, so fullUpdate becomes false and
        // torrentsRemoved an empty list.
        return if (mask == 0xfffffff0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            MainData(
                rid = rid,
                fullUpdate = fullUpdate,
                torrents = torrents,
                torrentsRemoved = torrentsRemoved
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<MainData> = this.constructorRef ?:
                    MainData::class.java.getDeclaredConstructor(java.lang.Integer::class.java,
                    java.lang.Boolean::class.java, Map::class.java, List::class.java,
                    Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The int argument is the mask, and the trailing null fills the marker parameter that
            // sets this constructor's signature apart.
            localConstructor.newInstance(
                rid,
                fullUpdate,
                torrents,
                torrentsRemoved,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: MainData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("rid")
        this.nullableIntAdapter.toJson(writer, value.rid)
        writer.name("full_update")
        this.nullableBooleanAdapter.toJson(writer, value.fullUpdate)
        writer.name("torrents")
        this.nullableMutableMapOfNullableStringNullableTorrentAdapter.toJson(writer, value.torrents)
        writer.name("torrents_removed")
        this.nullableListOfStringAdapter.toJson(writer, value.torrentsRemoved)
        writer.endObject()
    }
}
