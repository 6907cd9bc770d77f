package com.apple.android.sdk.authentication

/**
 * Token refresh listener interface.
 *
 * [onTokenRefreshed] is called when there are new tokens for refresh.
 * [onTokenError] is called when new tokens cannot be provided for some reason.
 */
interface TokenRefreshListener {
    /**
     * Only called with a non-empty token; missing or empty tokens go to onTokenError.
     */
    fun onTokenRefreshed(token: String)
    fun onTokenError(tokenError: TokenError)
}
