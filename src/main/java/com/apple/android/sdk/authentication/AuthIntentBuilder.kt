package com.apple.android.sdk.authentication

import android.content.Context
import android.content.Intent

/**
 * Builds the sign-in request that the Apple Music app answers with the result read by
 * [AuthenticationManager.handleTokenResult]. The activity that starts it is the caller the
 * sign-in answers, so the context is not needed here.
 */
class AuthIntentBuilder(context: Context, private val developerToken: String) {

    fun build(): Intent {
        return Intent(ACTION_AUTHENTICATE)
                .setPackage(MUSIC_PACKAGE)
                .putExtra(EXTRA_DEVELOPER_TOKEN, developerToken)
    }

    private companion object {
        const val MUSIC_PACKAGE = "com.apple.android.music"
        const val ACTION_AUTHENTICATE = "com.apple.android.sdk.authentication.AUTHENTICATE"
        const val EXTRA_DEVELOPER_TOKEN = "developer_token"
    }
}
