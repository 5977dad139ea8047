package es.zaltaren.sdk.internal

/**
 * Equality and hashing compare both organizationId and the date string.
 */
data class RemoteConfiguration(val organizationId: String, val date: String)
