/*
 * Converts `Server` to and from a JSON object whose keys match its property names. `fromJson`
 * matches each key against `options` and records which fields were seen in a bitmask. It then
 * either calls the constructor directly, or calls the defaults constructor so that missing fields
 * take Server's declared defaults. `toJson` writes all nine fields in a fixed order.
 */
package me.fenroro.qb_remote.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerJsonAdapter(moshi: Moshi) : JsonAdapter<Server>() {
    /**
     * Order matters: `selectName` returns the index in this list, and the `when` branches and mask
     * bits rely on it, so key i clears bit `1 shl i`.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "name",
        "scheme",
        "host",
        "port",
        "path",
        "trustCertificates",
        "username",
        "password"
    )
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")
    /**
     * Same String type as `stringAdapter`, but it is typed as nullable, so an explicit JSON null
     * is accepted instead of rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "port")
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "trustCertificates")

    /**
     * The defaults constructor is looked up once and cached; a race only repeats the lookup with
     * the same result.
     */
    @Volatile
    private var constructorRef: Constructor<Server>? = null

    override fun toString(): String = "GeneratedJsonAdapter(Server)"

    /**
     * Parses a JSON reader to create a [Server] object.
     *
     * @param reader JSON reader containing server data.
     * @return A [Server] object representing the parsed data.
     *
     * @throws com.squareup.moshi.JsonDataException if a non-null field is null.
     */
    override fun fromJson(reader: JsonReader): Server {
        // `id` and `trustCertificates` start as placeholders; if their key is absent, their mask
        // bit stays set and the defaults constructor ignores these values.
        var id: Int? = 0
        var name: String? = null
        var scheme: String? = null
        var host: String? = null
        var port: String? = null
        var path: String? = null
        var trustCertificates: Boolean? = false
        var username: String? = null
        var password: String? = null
        // All bits start set, and each key that is read clears its own bit, so a set low bit means
        // the field was missing.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "id",
                        "id",
                        reader
                    )
                    mask = mask and 1.inv()
                }

                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "name",
                        "name",
                        reader
                    )
                    mask = mask and 2.inv()
                }

                2 -> {
                    scheme = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "scheme",
                        "scheme",
                        reader
                    )
                    mask = mask and 4.inv()
                }

                3 -> {
                    host = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "host",
                        "host",
                        reader
                    )
                    mask = mask and 8.inv()
                }

                4 -> {
                    port = nullableStringAdapter.fromJson(reader)
                    // A JSON null here still counts as present, so the field becomes null rather
                    // than the default empty string.
                    mask = mask and 0x10.inv()
                }

                5 -> {
                    path = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }

                6 -> {
                    trustCertificates =
                        booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "trustCertificates",
                            "trustCertificates",
                            reader
                        )
                    mask = mask and 0x40.inv()
                }

                7 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x80.inv()
                }

                8 -> {
                    password = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x100.inv()
                }

                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // `0xfffffe00` is the mask with its low nine bits cleared, meaning all nine keys were
        // present. For example, JSON missing only "path" leaves mask `0xfffffe20` and takes the
        // reflective branch.
        if (mask == 0xfffffe00.toInt()) {
            // All parameters with reflection default values are present, invoke the constructor directly
            return Server(
                id!!,
                name as String,
                scheme as String,
                host as String,
                port,
                path,
                trustCertificates!!,
                username,
                password
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor, which applies Java default values
            val localConstructor = constructorRef ?: Server::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            // The extra mask argument tells the constructor which parameters to replace with their
            // defaults, and the trailing marker is passed as null.
            return localConstructor.newInstance(
                id,
                name,
                scheme,
                host,
                port,
                path,
                trustCertificates,
                username,
                password,
                mask,
                null
            )
        }
    }

    /**
     * Writes a [Server] object to a [JsonWriter] object.
     *
     * @param writer A [JsonWriter] object to write the serialized object to.
     * @param value A [Server] object to serialize.
     *
     * @throws NullPointerException If [value] is null.
     */
    override fun toJson(writer: JsonWriter, value: Server?) {
        // A null value cannot be written here; wrap this adapter with `nullSafe()` to write
        // nullable values.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // The key names must match `options` so that `fromJson` can read back what this method
        // writes.
        writer.name("id")
        intAdapter.toJson(writer, value.id)

        writer.name("name")
        stringAdapter.toJson(writer, value.name)

        writer.name("scheme")
        stringAdapter.toJson(writer, value.scheme)

        writer.name("host")
        stringAdapter.toJson(writer, value.host)

        writer.name("port")
        nullableStringAdapter.toJson(writer, value.port)

        writer.name("path")
        nullableStringAdapter.toJson(writer, value.path)

        writer.name("trustCertificates")
        booleanAdapter.toJson(writer, value.trustCertificates)

        writer.name("username")
        nullableStringAdapter.toJson(writer, value.username)

        writer.name("password")
        nullableStringAdapter.toJson(writer, value.password)
        writer.endObject()
    }
}
