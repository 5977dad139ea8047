/*
 * Holds one named string value tagged with its configuration identifier.
 */
package es.zaltaren.sdk.internal

internal data class RemoteConfigurationValue(@JvmField val name: String, @JvmField val value: String, @JvmField val configurationId: String)
