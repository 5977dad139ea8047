/*
 * Checks how the SDK's HTTP client signs in, refreshes tokens and reports failures, with each
 * fetch of the building list going to the server. The credentials are read from
 * SdkState.buildingLoader's client, and the tests change them directly to force a token refresh or
 * a retry. They also change the server's token lifetime so that it refuses every token it issues.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.SdkRule
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.cacheStrategy
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.sdkError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {

    @get:Rule
    val sdk = SdkRule()

    /**
     * A getter, so each read sees the credentials the client holds now.
     */
    private val credentials get() = SdkState.buildingLoader.client.credentials
    /**
     * IGNORE_CACHE makes every fetch a request to the server.
     */
    private val fromServer = cacheStrategy(CacheStrategy.IGNORE_CACHE)

    private fun fetchBuildings() =
        sdk.result<List<Building>> { ZaltarenSdk.communicationManager().fetchBuildings(fromServer, it) }

    /**
     * In seconds, the unit the token expiry is compared in.
     */
    private fun now() = System.currentTimeMillis() / 1000

    @Test
    fun fetchSignsInWithTheStandInsToken() {
        assertEquals(listOf("1", "2"), fetchBuildings().getOrThrow().map { it.identifier })
        assertEquals("Bearer ", credentials.authHeader.substring(0, 7))
        assertEquals(SdkRule.EMAIL, credentials.user.email)
        assertEquals("8d2f5c1e-4b7a-4e0f-9a61-3c5e2b7d9f10", credentials.user.organizationUuid)
        // The token expires about an hour after now, within 5 seconds.
        assertEquals(now() + 3600.0, credentials.user.expiresAt.toDouble(), 5.0)

        // Basic auth: the email and key as user and password.
        ZaltarenSdk.setUserCredentials(SdkRule.EMAIL, SdkRule.API_KEY)
        assertEquals(2, fetchBuildings().getOrThrow().size)
        assertEquals(SdkRule.EMAIL, credentials.user.email)
    }

    @Test
    fun tokenAboutToExpireIsRefreshedBeforeTheRequest() {
        fetchBuildings().getOrThrow()
        // Rewrites the token to expire 5 s from now, so the next request must refresh it first.
        credentials.user = credentials.user.run { AuthToken(uuid, email, organizationUuid, issuedAt, now() + 5) }
        assertEquals(2, fetchBuildings().getOrThrow().size)
        // A new token was issued, expiring well past the old 5 s.
        assertTrue(credentials.user.expiresAt > now() + 3000)
    }

    @Test
    fun rejectedTokenIsRefreshedAndTheRequestRetried() {
        fetchBuildings().getOrThrow()
        // Appending "x" spoils the token, so the server rejects it. The client then refreshes and
        // sends the request again.
        credentials.authHeader += "x"
        assertEquals(2, fetchBuildings().getOrThrow().size)
        assertFalse(credentials.authHeader.endsWith("x"))

        // A server that refuses every token it issues: the retries end in its 401.
        sdk.server.tokenLifetimeSeconds = -100
        // Spoils the token again so that the next fetch has to ask for a new one, which the server
        // also refuses.
        credentials.authHeader += "x"
        assertEquals(401, fetchBuildings().sdkError.code)
    }

    @Test
    fun failuresReachTheHandlerAsErrors() {
        // A wrong password is refused with 401 in the COMMUNICATION domain.
        ZaltarenSdk.setUserCredentials(SdkRule.EMAIL, "wrong-password")
        fetchBuildings().sdkError.let {
            assertEquals(Error.Domain.COMMUNICATION, it.domain)
            assertEquals(401, it.code)
        }
        ZaltarenSdk.setApiKey(SdkRule.EMAIL, "wrong-key")
        // A wrong API key is refused with 401 too.
        assertEquals(401, fetchBuildings().sdkError.code)
        // the refused answers were closed, so their connections are back in the pool
        credentials.httpClient.connectionPool.run { assertEquals(connectionCount(), idleConnectionCount()) }

        credentials.clearAuth()
        // With the credentials cleared, the fetch fails with the no-credentials code.
        assertEquals(ErrorFactory.NO_CREDENTIALS, fetchBuildings().sdkError.code)
    }
}
