/*
 * Reads the whole renewal body as UTF-8 JSON; JSON errors become IOException.
 */
package com.apple.android.sdk.authentication

import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the renewal answer's music_user_token; null when it has none.
 */
object TokenParser {

    @Throws(IOException::class)
    fun parse(input: InputStream): String? {
        try {
            val json = JSONObject(input.bufferedReader().readText())
            // isNull covers both a missing key and an explicit JSON null, so {} gives null.
            return if (json.isNull("music_user_token")) null else json.getString("music_user_token")
        } catch (e: JSONException) {
            throw IOException(e)
        }
    }
}
