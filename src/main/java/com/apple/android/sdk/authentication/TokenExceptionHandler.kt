package com.apple.android.sdk.authentication

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Installed by [AuthenticationManagerImpl.refreshTokenAsync]: anything thrown inside the refresh
 * reaches the listener as [TokenError.UNKNOWN].
 */
class TokenExceptionHandler(
        override val key: CoroutineContext.Key<*>,
        private val listener: TokenRefreshListener,
        private val manager: AuthenticationManager
) : CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        listener.onTokenError(TokenError.UNKNOWN)
    }
}
