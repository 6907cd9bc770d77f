/*
 * Turns the result of the authentication activity into a TokenResult, and renews the music user
 * token in the background. handleTokenResult reads extras from the returned intent.
 * refreshTokenAsync starts a coroutine on the IO dispatcher. It first sends a GET to the account
 * endpoint to check for a subscription. If one exists, it POSTs a renew request and parses the new
 * token from the response. The outcome goes to the TokenRefreshListener, either directly or
 * through TokenExceptionHandler when a step throws.
 */
package com.apple.android.sdk.authentication

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Authentication entry point.
 */
class AuthenticationManagerImpl(private val context: Context) : AuthenticationManager {

    private val tag = "AuthenticationManagerImpl"

    /**
     * One parser is created per manager and reused by every refresh call, only to read the account
     * response.
     */
    private val subscriptionParser: SubscriptionParser = SubscriptionParser()

    override fun createIntentBuilder(developerToken: String): AuthIntentBuilder {
        return AuthIntentBuilder(context, developerToken)
    }

    /**
     * The token extra is checked first, so an intent that carries both a token and an error yields
     * a token result. A null intent, or one with neither extra, yields TokenError.UNKNOWN.
     */
    override fun handleTokenResult(intent: Intent?): TokenResult {
        if (intent != null) {
            if (intent.hasExtra("music_user_token")) {
                val tokenExtra: String? = intent.getStringExtra("music_user_token")
                val result = TokenResult(tokenExtra)
                result.musicStorefront = intent.getStringExtra("music_storefront")
                result.appleMusicStorefront = intent.getStringExtra("apple_music_storefront")
                return result

            } else if (intent.hasExtra("music_user_token_error")) {
                // getIntExtra returns the UNKNOWN code when the value is missing or is not an Int,
                // so that case maps to UNKNOWN as well.
                val errorCode: Int = intent.getIntExtra("music_user_token_error", TokenError.UNKNOWN.errorCode)
                val errorType: TokenError = TokenError.getErrorFromValue(errorCode)
                return TokenResult(errorType)
            }
        }
        return TokenResult(TokenError.UNKNOWN)
    }

    override fun refreshTokenAsync(tokenProvider: TokenProvider, refreshListener: TokenRefreshListener) {
        // Each call gets its own scope on a plain Job. Thrown failures reach
        // TokenExceptionHandler, which is given the listener and this manager.
        val scope = CoroutineScope(Job())
        val exceptionHandler = TokenExceptionHandler(CoroutineExceptionHandler.Key, refreshListener, this)

        scope.launch (Dispatchers.IO + exceptionHandler) {
            val token: String? = withContext(Dispatchers.IO) {
                        val devToken = tokenProvider.developerToken
                        val usrToken = tokenProvider.userToken

                        // If either token is empty, no request is sent and the result is null,
                        // which ends as NO_SUBSCRIPTION at the check below.
                        if (devToken.isNotEmpty() && usrToken.isNotEmpty()) {
                            // The inner block returns false when the account has no subscription
                            // and true when a 2xx response shows one. Any other outcome throws to
                            // the exception handler.
                            if (! withContext(Dispatchers.IO) {
                                val accountConnection: HttpsURLConnection
                                try {
                                    accountConnection = openAccountConnection(devToken, usrToken)
                                } catch (e1: IOException) {
                                    throw IOException(e1)

                                } catch (e2: Exception) {
                                    Log.d(tag, "exception here is " + e2.message)
                                    throw Exception(e2)
                                }

                                var input: InputStream? = null
                                val responseCode: Int = try {
                                    accountConnection.responseCode

                                } catch (e: IOException) {
                                    disconnectQuietly(accountConnection)
                                    throw IOException(e)

                                } catch (e2: Exception) {
                                    Log.d(tag, "exception here is " + e2.message)
                                    throw Exception(e2)
                                }

                                // Only 200 through 299 count as success. For example, 204 passes,
                                // while 301 or 401 disconnects and throws an IOException with no
                                // message.
                                if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
                                    try {
                                        input = accountConnection.inputStream
                                        val accountResponse = subscriptionParser.parse(input)
                                        // Returning false makes the outer block yield null, so the
                                        // listener receives NO_SUBSCRIPTION instead of an
                                        // exception.
                                        if (!accountResponse.hasSubscription) {
                                            disconnectQuietly(accountConnection)
                                            return@withContext false
                                        }

                                    } catch (e: IOException) {
                                        disconnectQuietly(accountConnection)
                                        throw IOException(e)

                                    } finally {
                                        if (input != null) {
                                            try {
                                                input.close()
                                            } catch (e: IOException) {
                                                e.printStackTrace()
                                            }
                                        }

                                        disconnectQuietly(accountConnection)
                                    }

                                } else {
                                    disconnectQuietly(accountConnection)
                                    throw IOException()
                                }

                                // This line is reached only after the response parsed without
                                // error and hasSubscription was true.
                                true
                            }) {

                                // No active subscription
                                null

                            } else {

                                // The renew step runs only after the subscription check has
                                // passed.
                                val urlString = "https://amp-api.music.apple.com/v1/me/renew-music-user-token"

                                val connection: HttpsURLConnection
                                try {
                                    connection = openConnection(urlString, HttpMethod.POST.code,
                                            tokenProvider.developerToken, tokenProvider.userToken)

                                } catch (e1: IOException) {
                                    throw IOException(e1)
                                }

                                val responseCode: Int = try {
                                    connection.responseCode

                                } catch (e: IOException) {
                                    disconnectQuietly(connection)
                                    throw IOException(e)
                                }

                                // A non-2xx renew response throws, so it reaches the exception
                                // handler rather than being reported as NO_SUBSCRIPTION.
                                if (responseCode < HttpURLConnection.HTTP_OK || responseCode > 299) {
                                    disconnectQuietly(connection)
                                    throw IOException()
                                }

                                var input: InputStream? = null
                                return@withContext try {
                                    input = connection.inputStream
                                    // Whatever TokenParser returns, including null or an empty
                                    // string, becomes the block's result. The stream and the
                                    // connection are released in finally.
                                    TokenParser.parse(input)

                                } catch (e: IOException) {
                                    throw IOException(e)

                                } finally {
                                    if (input != null) {
                                        try {
                                            input.close()
                                        } catch (e: IOException) {
                                            // Nothing to do with an error when closing input stream.
                                        }
                                    }

                                    disconnectQuietly(connection)
                                }
                            }
                        } else {
                            null
                        }
                    }

            // Both null and "" are reported as NO_SUBSCRIPTION. This covers empty input tokens, an
            // account with no subscription, and an empty parsed token.
            if (!token.isNullOrEmpty()) {
                refreshListener.onTokenRefreshed(token)
            } else {
                refreshListener.onTokenError(TokenError.NO_SUBSCRIPTION)
            }
            // The scope is cancelled after the listener has been called. When a step throws, this
            // line is skipped, and the failing child cancels its plain Job parent instead.
            scope.cancel()
        }
    }

    /**
     * Disconnects the given connection, ignoring any failure.
     */
    private fun disconnectQuietly(connection: HttpsURLConnection?) {
        // A null connection is ignored, so callers can pass a connection without checking it
        // first.
        if (connection == null) {
            return
        }
        try {
            connection.disconnect()
        } catch (e: Exception) {
        }
    }

    /**
     * Checks the account with a GET whose meta=subscription query is read by SubscriptionParser,
     * using the same headers as every other request.
     */
    private fun openAccountConnection(developerToken: String, userToken: String): HttpsURLConnection {
        val urlString = "https://amp-api.music.apple.com/v1/me/account?meta=subscription"
        return openConnection(urlString, HttpMethod.GET.code, developerToken, userToken)
    }

    /**
     * Opens a connection given a URL string, request method, developer and user token.
     *
     * @param urlString  the URL in String format opening the connection to.
     * @param method  the request method.
     * @param developerToken the developer token saved in this SDK.
     * @param userToken the user token.
     *
     * @return the [HttpsURLConnection] object.
     */
    @Throws(IOException::class)
    private fun openConnection(urlString: String, method: Int, developerToken: String, userToken: String)  : HttpsURLConnection{
        // Both the connect and read timeouts are 10000 ms. connect() is called here, so callers
        // receive an open connection and can read responseCode at once.
        val url = URL(urlString)
        val conn = url.openConnection() as HttpsURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        // The integer method code is mapped through HttpMethod.fromCode before it is set as the
        // request method.
        conn.requestMethod = HttpMethod.fromCode(method)
        conn.setRequestProperty("Accept", "*/*")
        // The developer token goes in the Bearer Authorization header and the user token in
        // Music-User-Token. Both are needed by the account and renew endpoints.
        conn.addRequestProperty("Authorization", "Bearer $developerToken")
        conn.addRequestProperty("Music-User-Token", userToken)
        conn.connect()
        return conn
     }

}
