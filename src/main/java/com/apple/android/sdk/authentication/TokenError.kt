package com.apple.android.sdk.authentication

/**
 * Why no user token could be had; [errorCode] is the int that a sign-in result carries.
 */
enum class TokenError(val errorCode: Int) {
    UNKNOWN(0),
    NO_SUBSCRIPTION(1);

    companion object {
        /** A code that no value carries gives [UNKNOWN]. */
        @JvmStatic
        fun getErrorFromValue(errorCode: Int): TokenError {
            return values().firstOrNull { it.errorCode == errorCode } ?: UNKNOWN
        }
    }
}
