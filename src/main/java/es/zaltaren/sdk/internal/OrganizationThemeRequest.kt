package es.zaltaren.sdk.internal

/**
 * Which theme of which organization to fetch.
 */
internal data class OrganizationThemeRequest(val organizationId: String, val themeId: String)
