package com.apple.android.sdk.authentication

/**
 * The outcome of a sign-in: a music user token with its storefronts, or a [TokenError].
 */
class TokenResult private constructor(val musicUserToken: String?, val error: TokenError?) {

    constructor(musicUserToken: String?) : this(musicUserToken, null)

    constructor(error: TokenError) : this(null, error)

    var musicStorefront: String? = null
    var appleMusicStorefront: String? = null

    val isError: Boolean
        get() = error != null
}
