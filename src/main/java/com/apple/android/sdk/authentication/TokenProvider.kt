package com.apple.android.sdk.authentication

/**
 * Supplies the tokens that [AuthenticationManager.refreshTokenAsync] sends with its requests.
 */
interface TokenProvider {
    val developerToken: String
    val userToken: String
}
