package es.zaltaren.sdk.internal;

/**
 * Remote configuration of an organization (`configuration`) and its values
 * (`configuration_values`).
 */
public interface ConfigurationStore {
  RemoteConfiguration getConfiguration(String organizationId);

  void saveKey(RemoteConfigurationKey configuration);

  void saveValues(RemoteConfigurationValue... values);
}
