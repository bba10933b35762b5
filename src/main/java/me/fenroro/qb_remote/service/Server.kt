/*
 * Describes one remote server connection that can be passed between Android components as a
 * Parcelable and stored as JSON with Moshi.
 */
package me.fenroro.qb_remote.service

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

/**
 * Every property has a default, so JSON that lacks a field still builds a Server.
 */
@JsonClass(generateAdapter = true)
@Parcelize
data class Server(
    @Json(name = "id")
    val id: Int = 0,
    @Json(name = "name")
    val name: String = "",
    @Json(name = "scheme")
    val scheme: String = "",
    @Json(name = "host")
    val host: String = "",
    @Json(name = "port")
    val port: String? = "",
    @Json(name = "path")
    val path: String? = "",
    @Json(name = "trustCertificates")
    val trustCertificates: Boolean = false,
    @Json(name = "username")
    val username: String? = "",
    @Json(name = "password")
    val password: String? = ""
) : Parcelable
