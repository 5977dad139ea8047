/*
 * Pairs a configuration key, compared by organization id and date, with its list of values. Both
 * lateinit fields must be set before they are read.
 */
package es.zaltaren.sdk.internal

data class RemoteConfigurationKey(@JvmField val organizationId: String, @JvmField val date: String)

internal class RemoteConfiguration {
    lateinit var remoteConfiguration: RemoteConfigurationKey
    lateinit var values: List<RemoteConfigurationValue>
}
