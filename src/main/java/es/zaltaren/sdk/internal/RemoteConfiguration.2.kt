package es.zaltaren.sdk.internal

/**
 * Both properties must be assigned before being read. Otherwise lateinit throws
 * UninitializedPropertyAccessException.
 */
internal class RemoteConfiguration {
    lateinit var source: RemoteConfigurationKey
    lateinit var values: List<RemoteConfigurationValue>
}
