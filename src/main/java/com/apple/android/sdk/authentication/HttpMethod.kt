package com.apple.android.sdk.authentication

/**
 * The request methods of the token refresh, by the codes that its calls pass.
 */
enum class HttpMethod(val code: Int) {
    GET(1),
    POST(2);

    companion object {
        fun fromCode(code: Int): String {
            return values().first { it.code == code }.name
        }
    }
}
