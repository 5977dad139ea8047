package es.zaltaren.sdk.internal

/**
 * One named value, tagged with the identifier of the configuration it belongs to.
 */
internal data class RemoteConfigurationValue(val name: String, val value: String, val configurationId: String)
