package me.fenroro.qb_remote

import java.security.MessageDigest

/**
 * MD5 digest of the text in lower-case hex; null when no digest can be made.
 */
fun hash(text: String): String? {
    return try {
        MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        // Any failure, such as MD5 being unavailable, gives null instead of throwing.
        null
    }
}
