package es.zaltaren.sdk.internal

/**
 * The signed-in user, as the access token's claims give it: times in seconds, expiresAt already
 * on the device's clock.
 */
class AuthToken(
    @JvmField val uuid: String,
    @JvmField val email: String,
    @JvmField val organizationUuid: String,
    @JvmField val issuedAt: Long,
    @JvmField val expiresAt: Long
)

/**
 * Who the SDK talks to the server as.
 */
class Session(@JvmField val uuid: String, @JvmField val email: String)
