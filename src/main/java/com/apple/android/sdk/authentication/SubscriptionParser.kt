/*
 * Reads the whole account answer as UTF-8 text, parses it as one JSON object and wraps the flag in
 * an AccountResponse.
 */
package com.apple.android.sdk.authentication

import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the account answer: hasSubscription is its meta.subscription.active.
 */
class SubscriptionParser {

    class AccountResponse(val hasSubscription: Boolean)

    @Throws(IOException::class)
    fun parse(input: InputStream): AccountResponse {
        try {
            val subscription = JSONObject(input.bufferedReader().readText())
                    .optJSONObject("meta")?.optJSONObject("subscription")
            // A body like {"meta":{}} has no subscription object, so the null-aware chain gives
            // null and hasSubscription is false.
            return AccountResponse(subscription?.optBoolean("active") ?: false)
        } catch (e: JSONException) {
            // Malformed JSON is rethrown as IOException, so callers handle read and parse failures
            // alike.
            throw IOException(e)
        }
    }
}
