package com.apple.android.sdk.authentication

import android.content.Intent

/**
 * Authentication interface.
 *
 */
interface AuthenticationManager {

    /**
     * Creates an [AuthIntentBuilder] instance that you can use to construct an intent
     * for presenting the Authentication Activity.
     *
     * @param developerToken        The token provided by Apple.
     * @return the [AuthIntentBuilder] instance.
     */
    fun createIntentBuilder(developerToken: String): AuthIntentBuilder

    /**
     * Return with [TokenResult] which contains the result of your intent.
     *
     * @param intent The intent delivered to your Activity when the Authentication Activity
     * completes launched via [Activity.startActivityForResult].
     *
     * @return the [TokenResult] representing the result of the auth request.
     */
    fun handleTokenResult(intent: Intent?): TokenResult

    /**
     * Refreshes user tokens.
     *
     * @param tokenProvider  a [TokenProvider]    to supply all the tokens the refresh logic needs.
     *
     * @param refreshListener a [TokenRefreshListener] to receive the status of token refresh.
     */
    fun refreshTokenAsync(tokenProvider: TokenProvider, refreshListener: TokenRefreshListener)


}
